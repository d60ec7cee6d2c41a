package audio.jni;

/**
 * 加载音频Native Library
 */
public class NativeAudioLoader {
	static {
		try{
			// A load failure is printed and rethrown, so class initialization fails at the
			// cause.
			System.loadLibrary("landimposaudio");
		} catch(UnsatisfiedLinkError e) {
			e.printStackTrace();
			throw e;
		}
	}
}
