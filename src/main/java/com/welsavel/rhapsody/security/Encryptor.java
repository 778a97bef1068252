package com.welsavel.rhapsody.security;

/**
 * An Encryptor encrypts and decrypts messages.
 */
public interface Encryptor {
	/**
	 * Encrypt a given String and return the resulting encrypted message.
	 *
	 * @param data the String to be encrypted.
	 *
	 * @throws EncryptorException if there are any problems encrypting the
	 *                            data.
     */
	public String encrypt(String data) throws EncryptorException;

	/**
	 * Decrypt a given String and return the original unencrypted message.
	 *
	 * @param data the String to be decrypted.
	 *
	 * @throws EncryptorException if there are any problems decrypting the
	 *                            data.
	 */
	public String decrypt(String data) throws EncryptorException;

	/**
	 * Check to see if a given string has been encrypted by this encryptor.
	 *
	 * @param str the String to evaluate to see if it has been encrypted.
	 *
	 * @return true if the string has been encrypted by this encryptor.
	 */
	public boolean isEncrypted(String str);
}
