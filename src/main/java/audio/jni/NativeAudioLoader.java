package audio.jni;

/**
 * 加载音频Native Library
 */
public class NativeAudioLoader {
	static {
		try{
			// A load failure is only printed, so the class still initializes and later native
			// calls fail.
			System.loadLibrary("landimposaudio");
		} catch(UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
}
