/*
 * Launches a WeChat mini program through the WeChat open SDK, calling its factory, request class
 * and sendReq by reflection. launchMiniProgram first creates the API object. It then requires the
 * com.tencent.mm package to be installed with a signature equal to one fixed value, and finally
 * fills and sends a launch request. Every failure along the way is caught and reported as false,
 * not thrown.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * WeChatUtil
 * 微信工具类 - 负责直拉微信小程序。
 */
public final class WeChatUtil {
    
    /**
     * 判断微信是否已安装且签名有效
     * @param context 应用上下文
     * @return 已安装且签名匹配时返回 true
     */
    public static boolean isWeChatInstalled(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // A missing package makes getPackageInfo throw, which is caught below, so an absent
            // app and any other error both return false.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return false;
            }
            // A package with no matching signature also returns false.
            return checkWeChatSignature(packageInfo.signatures);
        } catch (Exception e)  {
            e.getMessage();
        } catch (Throwable e) {
            e.getMessage();
            return false;
        }
        return false;
    }
    
    /**
     * 直接拉取微信小程序 - 纯反射方式
     * @param context 应用上下文
     * @param appId 微信appId
     * @param miniProgramId 小程序原始ID
     * @param link 小程序拉起的入口路径
     * @return 是否成功发送拉起请求
     */
    public static boolean launchMiniProgram(Context context, String appId, String miniProgramId, String link) {
        try {
            // 1. 获取 WXAPIFactory 类并调用 createWXAPI 方法
            Class<?> wxapiFactoryClass = WXAPIFactory.class;
            Method createWXAPI = wxapiFactoryClass.getDeclaredMethod("createWXAPI", Context.class, String.class);
            // Invoked with a null receiver because createWXAPI is static; a null API result ends
            // with false.
            Object api = createWXAPI.invoke(null, context, appId);
            
            if (api == null) {
                return false;
            }
            
            // 2. 通过PackageManager检查微信安装
            if (!isWeChatInstalled(context)) {
                return false;
            }
            
            // 3. 创建 WXLaunchMiniProgram.Req 对象
            Class<?> reqClass = WXLaunchMiniProgram.Req.class;
            // newInstance needs an accessible no-argument constructor on Req; otherwise it throws
            // and the method returns false.
            Object req = reqClass.newInstance();
            
            // 4. 设置字段值
            // userName - 小程序原始id
            Field userNameField = reqClass.getDeclaredField("userName");
            userNameField.set(req, miniProgramId);
            
            // path - 小程序页面路径
            Field pathField = reqClass.getDeclaredField("path");
            pathField.set(req, link);
            
            // miniprogramType - 小程序类型
            Field miniprogramTypeField = reqClass.getDeclaredField("miniprogramType");
            miniprogramTypeField.setInt(req, 0); // WXMiniProgramType.RELEASE = 0
            
            // 5. 调用 sendReq 方法
            Class<?> baseReqClass = BaseReq.class;
            // The result of sendReq is not read, so true below means the request was sent without
            // an exception, not that the mini program opened.
            Method sendReqMethod = IWXAPI.class.getDeclaredMethod("sendReq", baseReqClass);
            sendReqMethod.invoke(api, req);
            
            return true;
    
        
        } catch (Exception e) {
            // Reflection errors and exceptions thrown by the invoked methods all end here as
            // false.
            e.getMessage();
            return false;
        }
    }
    
    /**
     * 判断微信安装包签名是否支持
     *
     * @param signatures 微信安装包签名
     */
    public static boolean checkWeChatSignature(Signature[] signatures) {
        // A null array throws here, which isWeChatInstalled catches as false; null entries are
        // skipped, and the first match returns true.
        for (Signature item : signatures) {
            if (item == null) {
                continue;
            }
            // toCharsString gives the signature as hex text; lowercasing lets it match the
            // lowercase constant in whatever case it comes.
            String sb = item.toCharsString().toLowerCase();
            "WXUtil check signature:".concat(sb);
            if (sb.equals(
                    "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499")) {
                return true;
            }
        }
        return false;
    }
}
