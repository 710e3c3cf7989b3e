/*
 * Reads values about the app through reflection on the wrapped context. It calls a no-argument
 * method on the context, then calls a (String, int) method on that result, passing the name from
 * resolveTargetName and the flag 0. It then reads a public field of the returned object. Every
 * method and field name is kept Base64-encoded and decoded through Base64Codec on each call. Any
 * failure is swallowed, so callers get null or 0 back.
 */
package local.mgarcia.apps.a;

import android.content.ContextWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class AppPackageInfo {

    /**
     * Start of every reflective chain; it is set only by the constructor, and a null context makes
     * each lookup fail into its default.
     */
    ContextWrapper context;

    public AppPackageInfo(ContextWrapper a_context) {
			context = a_context;
	}


	// the following methods do reflective lookups through the wrapped context
	//
	public final String getApkPath (){
    	String value = null;
    	try {
    		String providerMethodName = new String(Base64Codec.decode("Z2V0UGFja2FnZU1hbmFnZXI="));
			String lookupMethodName  = new String(Base64Codec.decode("Z2V0QXBwbGljYXRpb25JbmZv"));
			String fieldName = new String(Base64Codec.decode("c291cmNlRGly"));
   		    Method providerMethod = context.getClass().getMethod(providerMethodName);
   		    Object provider = providerMethod.invoke(context);
   		    // getMethod finds public methods only, and the parameter types must match String and
   		    // int exactly.
   		    Method lookupMethod = provider.getClass().getMethod(lookupMethodName, new Class[] { String.class, int.class });
   		    // If resolveTargetName failed, null is passed here as the String argument.
   		    Object lookupResult = lookupMethod.invoke(provider, new Object[] {resolveTargetName(), 0 });
   		    Field field = lookupResult.getClass().getField(fieldName);
   		    value = (String)field.get(lookupResult);
       } catch (Exception e) { } 
     	return value;
    } 
	
    
    /**
     * A two-step chain of no-argument calls: one on the context, then one on its result, cast to
     * String. Unlike the public methods, it prints failures before returning null.
     */
    private String resolveTargetName(){
    	String value = null;
    	String contextMethodName = null;
    	String nameMethodName = null;
    	try {
    		contextMethodName = new String(Base64Codec.decode("Z2V0QXBwbGljYXRpb25Db250ZXh0"));
    		nameMethodName  = new String (Base64Codec.decode("Z2V0UGFja2FnZU5hbWU="));
    		Method contextMethod = context.getClass().getMethod(contextMethodName);
    		Object target = contextMethod.invoke(context);
    		Method nameMethod = target.getClass().getMethod(nameMethodName);
    		value = (String)nameMethod.invoke(target);

    	} catch (Exception e) {e.printStackTrace(); }
    	return value;
    } 

 /**
  * Same chain as getApkPath but reads an int field. Returns 0 on any failure, so 0 cannot be
  * told apart from an error.
  */
 public final int getVersionCode() {
	 	int value = 0;
	 	try {
	 		String providerMethodName = new String(Base64Codec.decode("Z2V0UGFja2FnZU1hbmFnZXI="));
			String lookupMethodName  = new String(Base64Codec.decode("Z2V0UGFja2FnZUluZm8="));
			String fieldName = new String(Base64Codec.decode("dmVyc2lvbkNvZGU="));
   		    Method providerMethod = context.getClass().getMethod(providerMethodName);
   		    Object provider = providerMethod.invoke(context);
   		    Method lookupMethod = provider.getClass().getMethod(lookupMethodName, new Class[] { String.class, int.class });
   		    Object lookupResult = lookupMethod.invoke(provider, new Object[] {resolveTargetName(), 0 });
   		    Field field = lookupResult.getClass().getField(fieldName);
   		    // Unboxing needs an Integer; any other field type throws ClassCastException, which is
   		    // caught and leaves value at 0.
   		    value = (Integer)field.get(lookupResult);
		 	
		 	
      } catch (Exception e) { }
	 	
    	return value;
    } 
	
}
