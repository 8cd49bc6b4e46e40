/*
 * Keeps one JWT access token in private SharedPreferences and answers questions about it: its
 * "sub" subject, its "exp" expiry with a five-minute margin, and whether its format parses.
 * setAccessToken stores a token only after the format and expiry checks pass. refreshToken asks
 * the registered TokenRefreshHandler for a new token and stores it only if it is well formed and
 * has the same subject as the stored one. requestToken and the getters read the stored value on
 * each call, so clearAccessToken takes effect at once.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnetro.smartaccesssdk.interfaces.CompletionCallback;
import com.pelnetro.smartaccesssdk.interfaces.TokenRefreshHandler;
import com.pelnetro.smartaccesssdk.support.JwtUtils;

class TokenStorage {
    private SharedPreferences prefs;
    TokenStorage(Context context){
        this.prefs = context.getSharedPreferences("com.pelnetro.smartaccesssdk.tokenStorage",Context.MODE_PRIVATE);
    }
    private String getAccessToken(){
        return prefs.getString("accessToken",null);
    }
    private void saveAccessToken(String token) {
        prefs.edit().putString("accessToken", token).apply();
    }
    String getSubject(String token){
        return JwtUtils.getClaim(token,"sub");
    }
    void clearAccessToken(){
        // Putting null into SharedPreferences removes the key, so afterwards hasAccessToken
        // returns false and requestToken fails.
        saveAccessToken(null);
    }

    /**
     * Answers synchronously on the caller's thread and passes the stored token on without an
     * expiry check.
     */
    void requestToken(CompletionCallback<String> callback){
        String token = getAccessToken();
        if( token == null){
            callback.failed(new RuntimeException("Not logged in yet"));
            return;
        }
        callback.completed(token);
    }
    private TokenRefreshHandler refreshHandler;
    void setRefreshHandler(TokenRefreshHandler handler){
        this.refreshHandler = handler;
    }
    String getStoredSubject(){
        String at = getAccessToken();
        if( at == null )
            return null;
        return getSubject(at);
    }

    void refreshToken(CompletionCallback<String> callback) {
       if( this.refreshHandler == null){
           callback.failed(new IllegalStateException("Token Refresh handler not set"));
           return;
       }
       this.refreshHandler.refreshAuthentication( new CompletionCallback<String>() {
           @Override
           public void completed(String token) {
               // The stored token is replaced only after both checks pass. On either rejection the
               // handler's onRefreshFailed runs before the caller is failed, while a failure
               // reported by the handler itself is only forwarded.
               if( ! isWellFormed(token)){
                   refreshHandler.onRefreshFailed();
                   callback.failed(new IllegalArgumentException("Invalid token provided on refresh"));
                   return;
               }
               if( ! isSameAccessor(token)) {
                   refreshHandler.onRefreshFailed();
                   callback.failed(new IllegalArgumentException("Token of another accessor found on refresh"));
                   return;
               }
               saveAccessToken(token);
               callback.completed(token);
           }

           @Override
           public void failed(Throwable e) {
            callback.failed(e);
           }
       });
    }
    boolean isExpired(String token){
        try {
            String expStr = JwtUtils.getClaim(token,"exp");
            if (expStr == null)
                return false;
            // exp is in seconds: with exp = 1000 the token counts as expired from 700,000 ms,
            // which is 1,000,000 ms minus the 300,000 ms margin. A missing exp means the token
            // never expires, and an unparseable token counts as expired.
            return System.currentTimeMillis() >= Long.parseLong(expStr)*1000 - 5*60*1000; // 5 min leeway
        }
        catch(Exception e){
            return true;
        }
    }
    boolean isSameAccessor(String token){
        String atStored = getAccessToken();
        if( token == null  )
            return false;
        try {
            // If no token is stored, or the new token has no sub, the claim lookup or equals
            // throws and the result is false, so a refresh cannot succeed before a first token was
            // set.
            String atStoredHolder = JwtUtils.getClaim(atStored, "sub");
            String tokenHolder = JwtUtils.getClaim(token, "sub");
            return tokenHolder.equals(atStoredHolder);

        }catch (Exception ignored){
            return false;
        }
    }
    boolean hasAccessToken(){
        return getAccessToken()!=null;
    }
    boolean isWellFormed(String token){
        try {
            JwtUtils.verifyFormat(token);
            return true;
        } catch(Exception e){
            return false;
        }
    }
    void setAccessToken(String token){
        if( ! isWellFormed(token))
            throw new RuntimeException("Invalid Token Provided");
        // Because of the margin in isExpired, a token within five minutes of its exp is refused as
        // well.
        if( isExpired(token))
            throw new RuntimeException("Token already expired");
        saveAccessToken(token);
    }

}
