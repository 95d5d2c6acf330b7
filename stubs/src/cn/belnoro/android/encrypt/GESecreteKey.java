package cn.belnoro.android.encrypt;

/**
 * Stand-in for the GravityEngine analytics SDK (outside code that cannot be had): the encryption
 * key settings. The stand-in keeps them in {@code GEConfig} and encrypts nothing.
 */
public class GESecreteKey {
    public String publicKey;
    public int version;
    public String symmetricEncryption;
    public String asymmetricEncryption;
}
