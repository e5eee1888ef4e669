/*
 * Keeps the portal's device cookie available after the WebView loses it by storing an encrypted
 * copy in shared preferences. backup reads vl_student_device_v2 and, if it has the expected hex
 * form, encrypts it with an AES-GCM key held in the Android Keystore. restore reverses this when
 * the cookie is absent, writes it back into the WebView, then continues startup. A malformed
 * cookie or stored data that fails to decrypt clears the stored copy.
 */
package in.bravaro.visionlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class StudentDeviceCookie {
    private static final String PREF="library_device_cookie_v2";
    private static final String ALIAS="vision_library_device_cookie_v2";
    private static final String URL="https://portal.example/library/";
    /**
     * Generates the keystore AES key on first use and reuses it after that, so stored values
     * decrypt only with this device's key.
     */
    private static SecretKey key()throws Exception{
        KeyStore store=KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if(!store.containsAlias(ALIAS)){
            KeyGenerator generator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return(SecretKey)store.getKey(ALIAS,null);
    }
    static void clear(Context context){context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().clear().apply();}
    static void backup(Context context){
        try{
            String value=null;
            String cookies=CookieManager.getInstance().getCookie(URL);
            if(cookies!=null)for(String part:cookies.split(";")){
                part=part.trim();
                // If the cookie string holds the name twice, the last match wins.
                if(part.startsWith("vl_student_device_v2="))value=part.substring("vl_student_device_v2=".length());
            }
            // The expected form is 32 hex digits, a dot, then 64 hex digits. A missing or
            // malformed cookie wipes any earlier backup rather than leaving a stale one.
            if(value==null||!value.matches("[a-f0-9]{32}\\.[a-f0-9]{64}")){
                clear(context);
                return;
            }
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher creates a random one, which is saved beside the
            // ciphertext for restore.
            cipher.init(Cipher.ENCRYPT_MODE,key());
            byte[] encrypted=cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit()
                    .putString("iv",Base64.encodeToString(cipher.getIV(),Base64.NO_WRAP))
                    .putString("value",Base64.encodeToString(encrypted,Base64.NO_WRAP))
                    .apply();
        }catch(Exception ignored){}
    }
    static void restore(Context context,Runnable continueStartup){
        try{
            String cookies=CookieManager.getInstance().getCookie(URL);
            // If the cookie is already present, only its name is checked, and startup goes on at
            // once.
            if(cookies!=null&&cookies.contains("vl_student_device_v2=")){
                continueStartup.run();
                return;
            }
            SharedPreferences store=context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
            if(!store.contains("value")){
                continueStartup.run();
                return;
            }
            Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits. A tampered value or a different key fails in
            // doFinal and lands in the catch.
            cipher.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,Base64.decode(store.getString("iv",""),Base64.DEFAULT)));
            String value=new String(cipher.doFinal(Base64.decode(store.getString("value",""),Base64.DEFAULT)),StandardCharsets.UTF_8);
            if(!value.matches("[a-f0-9]{32}\\.[a-f0-9]{64}"))throw new Exception();
            // Startup resumes only in the callback, after flush, so the first page load already
            // has the cookie. Max-Age 34,560,000 seconds is 400 days.
            CookieManager.getInstance().setCookie(URL,"vl_student_device_v2="+value+"; Path=/library; Max-Age=34560000; Secure; HttpOnly; SameSite=Lax",done->{
                    CookieManager.getInstance().flush();
                    continueStartup.run();
            });
        }catch(Exception invalid){
            // Stored data that cannot be read is dropped, and startup continues without a restored
            // cookie.
            clear(context);
            continueStartup.run();
        }
    }
}
