/*
 * Reads the product code, auth token and user ID from optional host SDK classes by reflection,
 * falling back to fixed strings when those classes or methods are absent. It also hands out a
 * process-wide random nine-digit ID.
 */
package sdk.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Random;

public abstract class SdkReflection {
    private static String cachedRandomId=null;

    public static String resolveProductCode(String override){
        String productCode;
        // A non-empty override is returned unchanged; otherwise the code comes from
        // getExtrasConfig on the singleton returned by getInstance.
        if (TextUtils.isEmpty(override)) {
            String value ="0";
            try {
                Class<?> clazz = Class.forName("com.quicksdk.Extend");
                Method create = clazz.getDeclaredMethod("getInstance");
                Object instance = create.invoke(null);
                Method get = clazz.getDeclaredMethod("getExtrasConfig", String.class);
                // String.valueOf turns a null config value into the text "null", which is
                // non-empty and is returned as is; an exception keeps the default "0".
                value = String.valueOf(get.invoke(instance, "qk_plugin_product_code"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("qk.cs", "getProductCode fail,qk class is null");
            }
            if(!TextUtils.isEmpty(value)){
                productCode = value;
            } else {
                productCode = "0";
            }
        } else {
            productCode = override;
        }
        return productCode;
    }

    public static String getQgProductCode(){
        String productCode = "";
        try{
            Class<?>classType = Class.forName("com.quickgamesdk.QGManager");
            Method getProductCode = classType.getDeclaredMethod("getProductCode");
            getProductCode.setAccessible(true);
            // invoke ignores the receiver when the method is static; otherwise the call fails and
            // is caught, leaving an empty string.
            productCode = String.valueOf(getProductCode.invoke(classType));
        } catch (Exception e){
            e.printStackTrace();
            Log.e("qk.cs","getProductCode fail,qk class is null");
        }
        // A null result also becomes "null" via String.valueOf, so only a thrown exception or an
        // empty return yields "".
        if(TextUtils.isEmpty(productCode)){
            productCode = "";
        }
        return productCode;
    }

    public static String getQgAuthToken(){
        String authToken = "";
        try{
            Class<?>classType = Class.forName("com.quickgamesdk.QGManager");
            Method getAuthToken = classType.getDeclaredMethod("getAuthToken");
            getAuthToken.setAccessible(true);
            // Same lookup pattern as getQgProductCode, applied to getAuthToken; failures log the
            // same message.
            authToken = String.valueOf(getAuthToken.invoke(classType));
        } catch (Exception e){
            e.printStackTrace();
            Log.e("qk.cs","getProductCode fail,qk class is null");
        }
        if(TextUtils.isEmpty(authToken)){
            authToken = "";
        }
        return authToken;
    }

    public static String getQgUid(){
        String uid = "";
        try{
            Class<?>classType = Class.forName("com.quickgamesdk.QGManager");
            Method getUid = classType.getDeclaredMethod("getUID");
            getUid.setAccessible(true);
            uid = String.valueOf(getUid.invoke(classType));
        } catch (Exception e){
            e.printStackTrace();
            Log.e("qk.cs","getProductCode fail,qk class is null");
        }
        if(TextUtils.isEmpty(uid)){
            uid = "";
        }
        return uid;
    }

    public static String generateRandomId() {
        // Generated once and cached in a static field; each digit is 0-9, so leading zeros are
        // kept, e.g. "042917356".
        if (null == cachedRandomId) {
            Random random = new Random();
            StringBuilder accountId= new StringBuilder();
            int number;
            for (int i = 0; i < 9; i++) {
                number = random.nextInt(10);
                accountId. append(number);
            }
            cachedRandomId = new String(accountId);
        }
        return cachedRandomId;
    }
}
