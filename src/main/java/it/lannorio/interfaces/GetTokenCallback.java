/*
 * Abstract callback that receives either a token string on success or a bare failure signal.
 */
package it.lannorio.interfaces;

public abstract class GetTokenCallback {
    public abstract void onSuccess(String token);
    public abstract void onFailure();
}
