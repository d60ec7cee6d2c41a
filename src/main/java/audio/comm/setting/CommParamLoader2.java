/*
 * Reads a classpath XML resource with a pull parser and builds a parameter object tuned for the
 * current phone. When the element named commName opens, an instance of the class given in its
 * "class" attribute is created. Each later "phone" child is checked against the device model and
 * manufacturer. The first match hands the parser to parseParamSet, which turns that phone's child
 * elements into reflective XCP_set calls on the instance. Without a match, an error, or the
 * commName element, the result is null.
 */
package audio.comm.setting;

import android.os.Build;
import android.util.Xml;

import app.log.DebugLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 加载定制属性XML信息
 * 
 * @param<T> 属性对象的类型
 */
public class CommParamLoader2<T> {
	
	/**
	 * The device values are captured when the object is created; as public fields they can be
	 * reassigned before loadFromResource to match a different phone entry.
	 */
	public String manufacturer=Build.MANUFACTURER;
	public String model=Build.MODEL;//获取手机型号
	/** 用于读取对应属性的节点名 */
	public String commName = null;
	
	/**
	 * @param commName 属性对象所在的节点名,不能为null
	 */
	public CommParamLoader2(String commName) {
		String brand = Build.BRAND;
		String SDK = Build.VERSION.SDK;
		String BOOTLOADER = Build.BOOTLOADER;
		String device = Build.DEVICE;
		String hardware = Build.HARDWARE;
		String product = Build.PRODUCT;
		String id = Build.ID;
		this.commName = commName;
		// The field is assigned before the check, but the exception stops construction, so no
		// loader with a null commName is ever returned.
		if(commName == null) {
			throw new IllegalArgumentException("CommParamLoader : Invalid Arguments,commName = "+commName); 
		}
	}
	
	/**
	 * 从XML文件中加载配置信息
	 * @param path 通信设置信息的XML资源路径
	 * @return 与当前手机型号匹配时根据配置文件解析成的对象,否则为null
	 */
	@SuppressWarnings("unchecked")
	public T loadFromResource(String path) {
		T commObj = null;
		
		if(path!=null){
		   // The resource is resolved through the class loader from the classpath root, so the
		   // path has no leading slash, as in the factory's paths.
		   InputStream stream = CommParamLoader2.class.getClassLoader().getResourceAsStream(path);

		    if(stream!=null){
		       		XmlPullParser parser = Xml.newPullParser();
		       		try {
		       			
		       			parser.setInput(stream,"utf-8");
		       			int eventType = parser.getEventType();
		       			// The instance made from the commName element's "class" attribute. If a
		       			// matching phone element comes before that element, this is still null,
		       			// parseParamSet returns at once and the result is null.
		       			T paramObj = null;
		       			parseLoop:
		       			while(eventType != XmlPullParser.END_DOCUMENT) {
		       				switch (eventType) {
		       	
		       					case XmlPullParser.START_TAG:
		       	                	String name = parser.getName();
		       	                	//创建属性对象
		       	                	if(name.equals(this.commName)) {
		       	                		// The attribute must hold a fully qualified class name
		       	                		// with a public no-argument constructor. A missing
		       	                		// attribute makes Class.forName throw, which is logged and
		       	                		// ends parsing with a null result.
		       	                		String className = parser.getAttributeValue(null, "class");
		       	                		try {
		       	                			paramObj = (T) Class.forName(className).newInstance();
		       						    } catch(Exception ex) {
		       						    	ex.printStackTrace();
		       						    	DebugLogger.getInstance().log("I-CommParamLoader.txt", "parseXMLStream : Class.forName("+className+") Exception = "+ex.getMessage());
		       	                            break parseLoop;
		       						    }
		       	                		
		       	                		
		       	                	}else if (name.equals("phone")){
		       	                		
		       	                		
		       	                		String manufacturerNode = parser.getAttributeValue(null, "manufacturer");
		       	                		String modelNode = parser.getAttributeValue(null, "model");
		       	                		//判断是否为相同型号手机,只要与当前手机型号相同，就应用此配置文件
		       	                		boolean matched = model.equalsIgnoreCase(modelNode) && (manufacturerNode == null||manufacturer == null || 
		       	                				manufacturerNode.equalsIgnoreCase(manufacturer));
		       	                		
		       	                		//设置特定属性后结束解析
		       	                		if(matched) {
		       	                			// The parser is still on the phone START_TAG, which
		       	                			// parseParamSet requires. The first matching phone
		       	                			// wins.
		       	                			parseParamSet(parser,paramObj);
		       	                			commObj = paramObj;
		       	                			break parseLoop;
		       	                		}
		       	                	} 
		       					    break;
		       					
		       					case XmlPullParser.END_TAG:
		       	                	// Closing the commName element without a match ends the
		       	                	// search, so phone entries outside it are never applied.
		       	                	if(parser.getName().equals(this.commName)) {
		       	                		break parseLoop;
		       	                	}
			       	                break;
		       				} //~go on,到下一个节点
		       				eventType = parser.next();
		       			} //~while
		       			
			       	} catch (XmlPullParserException e) {
						e.printStackTrace();
						DebugLogger.getInstance().log("I-CommParamLoader.txt", "parseXMLStream XmlPullParserException : "+e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						DebugLogger.getInstance().log("I-CommParamLoader.txt", "parseXMLStream IOException : "+e.getMessage());
					}
		       		catch (Exception e) {
						e.printStackTrace();
						DebugLogger.getInstance().log("I-CommParamLoader.txt", "parseXMLStream exception : "+e.getMessage());
					}
	           	
			
	       		// Every exception from parsing is caught above, so the stream is closed on both
	       		// success and failure.
	       		try {
	       			stream.close();  // 关闭输入流
	       		}catch(IOException e) {
	       			e.printStackTrace();
	       		}
		    }
	}//~
	return commObj;
}
	/**
	 * The parser must sit on a phone START_TAG, otherwise nothing is set. Each child element like
	 * <sendBaud type="short">2500</sendBaud> becomes Short.parseShort("2500") passed to
	 * commParam.XCP_setsendBaud(short). The method returns at the phone end tag.
	 */
	public final void parseParamSet(XmlPullParser parser, T commParam)
			throws IOException, XmlPullParserException {
		if(commParam == null || parser == null) {
			return; //无可设置属性
		}
		
		if(parser.getEventType() != XmlPullParser.START_TAG ||
		   parser.getName() == null|| !parser.getName().equals("phone") ) {
			return;//当前节点不是phone节点
		}
		
		while (true) {
			int eventType = parser.next();
			
			if(eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			
			switch (eventType) {
			    case XmlPullParser.START_TAG:
			    	String childName = parser.getName();
			    	// The type attribute is read first because nextText moves the parser to the
			    	// child's END_TAG.
			    	String attri = parser.getAttributeValue(null, "type");
			    	
			    	// A child that contains nested elements makes nextText throw
			    	// XmlPullParserException. That happens outside the try, so it ends the whole
			    	// parse.
			    	String text = parser.nextText();
			       
			    	try {
			    		// A type other than int, short or float, or no type, leaves the child
			    		// ignored. The setter name joins "XCP_set" with the element name as
			    		// written, case included.
			    		if("int".equals(attri)) {
			    			Integer intParam= Integer.parseInt(text);
			    			Method method = commParam.getClass().getMethod("XCP_set"+childName, Integer.TYPE);
			    			
			    			method.invoke(commParam, intParam);
			    		} else if ("short".equals(attri)) {
			    			Short shortParam = Short.parseShort(text);
			    			Method method = commParam.getClass().getMethod("XCP_set"+childName, Short.TYPE);
			    			
			    			method.invoke(commParam, shortParam);
			    			
			    		} else if ("float".equals(attri)) {
			    			Float floatParam = Float.parseFloat(text);
			    			Method method = commParam.getClass().getMethod("XCP_set"+childName, Float.TYPE);
			    			
			    			method.invoke(commParam, floatParam);
			    		}
			    	
			    	}catch(Exception ex) {
			    		
			    		ex.printStackTrace();
			    		DebugLogger.getInstance().log("I-CommParamLoader.txt", "setParams exception:"+ex.getMessage());
			    	}
					
					break;
	
			    case XmlPullParser.END_TAG:
			    	// Child END_TAGs are consumed by nextText, so an END_TAG seen here closes the
			    	// phone element itself.
			    	if (parser.getName().equals("phone")) {
			    		return; //停住
			    	}
			    	break;
			} 
	    } //~ while:compare all parameters
	}
}
