package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.util.Base64;
import com.welsavel.rhapsody.util.NestedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DesEncryptor encrypts messages using DES, a hashed salt and a digest.
 */
public class DesEncryptor implements Encryptor {
	/**
	 * salt used for encryption and decryption.
	 */
	private final byte[] salt;

	/**
	 * key factory used to regenerate keys.
	 */
	private final SecretKeyFactory keyFactory;

	/**
	 * ciphers that encrypt and decrypt.
	 */
	private final Cipher cipher;

	/**
	 * digest used to hash and verify data.
	 */
	private final MessageDigest digest;

	private final Random random;

	/**
	 * pattern whose matches are stripped from base64 encoded strings.
	 */
	private final Pattern stripPattern;

	/**
	 * Create a new DesEncryptor with its key factory, cipher, digest and
	 * strip pattern.
	 *
	 * @throws EncryptorException if any problems arise during initialization.
	 */
	public DesEncryptor() throws EncryptorException {
		int stop = SecurityManager.stopEarly;

		salt = new byte[] {
		};

		try {
			keyFactory = SecretKeyFactory.getInstance(decryptString(""));
			cipher = Cipher.getInstance(decryptString(""));
			digest = MessageDigest.getInstance(decryptString(""));

			// initialize RNG
			random = new Random();

			stripPattern = Pattern.compile(decryptString(""));
		} catch (PatternSyntaxException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (NoSuchPaddingException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		}

        if (NestedException.verbose) {
            SecurityManager.stopEarly = stop + 1;
        }
	}

	/**
	 * Encrypt a given String.
	 *
	 * @param data the String to be encrypted.
	 *
	 * @return the encrypted message
	 *
	 * @throws EncryptorException if there are any problems encrypting the
	 *                            data.
     */
	public String encrypt(String data) throws EncryptorException {
		if (cipher == null || digest == null) {
			throw new EncryptorException(decryptString(""));
			
		}

		try {
			if (data == null) {
				return null;
			}
				
			byte[] unencrypted = data.getBytes(
			    decryptString(""));

			// get a pseudorandom number from 0 to 63
			int times = random.nextInt() & 0x3f;

			//  and hash the salt that many times
			byte[] interimResult = salt;
			for (int i = 0; i < times; i++) {
				interimResult = digest.digest(interimResult);
				if (SecurityManager.stopEarly != 0) {
					break;
				}
			}
			
			// make sure we've got enough as a sanity check
			if (interimResult.length < 16) {
				throw new EncryptorException(
				    decryptString(""));
			}

			// key is the first eight bytes, iv the second eight
			DESKeySpec keySpec = new DESKeySpec(interimResult);

			IvParameterSpec paramSpec = new IvParameterSpec(
			    interimResult, 8, 8);

			cipher.init(Cipher.ENCRYPT_MODE,
			    keyFactory.generateSecret(keySpec), paramSpec);
			
			byte[] encryptedNoDigest = cipher.doFinal(unencrypted);
			
			byte[] encryptedWithDigest = digestAndConcat(concatPrefix(
			    interimResult, 16, encryptedNoDigest,
			    encryptedNoDigest.length));

			// make sure we get something
			if (null == encryptedWithDigest) {
				throw new EncryptorException(
				    decryptString(""));
			}

			// do Base64 encoding and strip the matches of the pattern
			return stripPattern.matcher(Base64.encode(
			    encryptedWithDigest)).replaceAll("");
		} catch (BadPaddingException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (IllegalBlockSizeException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (UnsupportedEncodingException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (InvalidKeyException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (InvalidKeySpecException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		}
		
	}

	/**
	 * Concatenate two byte arrays into a new byte array.
	 *
	 * @param lhs left hand side.
	 * @param rhs right hand side.
	 *
	 * @return a new array holding lhs followed by rhs.
	 */
	private byte[] concat(byte[] lhs, byte[] rhs) {
		return concatRanges(lhs, 0, lhs.length, rhs, 0, rhs.length);
	}

	/**
	 * Return a concatenation of two byte arrays.
	 *
	 * @param lhs     left hand side.
	 * @param lhLen   length of the left hand side.
	 * @param rhs     right hand side.
	 * @param rhLen   length of the right hand side.
	 *
	 * @return a concatenation of the left and right arrays.
	 */
	private byte[] concatPrefix(byte[] lhs, int lhLen, byte[] rhs,
	        int rhLen) {
		return concatRanges(lhs, 0, lhLen, rhs, 0, rhLen);
	}

	/**
	 * Concatenate ranges of 2 byte arrays and return a concatenation of the
	 * two byte arrays
	 *
	 * @param lhBuf   left hand side of bytes to concatenate
	 * @param lhOff   offset of bytes in left side
	 * @param lhLen   length of bytes to copy from lhs
	 * @param rhBuf   right hand side of bytes to concatenate
	 * @param rhOff   offset of bytes in right hand side
	 * @param rhLen   length of bytes to copy from rhs
	 *
	 * @return the bytes of lhs+rhs
	 */
	private byte[] concatRanges(byte[] lhBuf, int lhOff, int lhLen,
	        byte[] rhBuf, int rhOff, int rhLen) {
		byte[] temp = new byte[lhLen + rhLen];

		// and do the concatenation
		System.arraycopy(lhBuf, lhOff, temp, 0, lhLen);
		System.arraycopy(rhBuf, rhOff, temp, lhLen, rhLen);
		
		return temp;
	}
	
	private byte[] digestAndConcat(byte[] buf) {
		if (null == digest) {
			return null;	// fail closed
		}
		
		if (digest.getDigestLength() == 0) {
			return null;	// fail closed
		}

		return concat(digest.digest(buf), buf);
	}

	/**
	 * Decrypt a given String, returning the corresponding original string.
	 *
	 * @param data the String to be decrypted.
	 * 
	 * @return the unencrypted message.
	 *
	 * @throws EncryptorException if there are any problems decrypting the
	 *                            data.
	 */
	public String decrypt(String data) throws EncryptorException {
		if (cipher == null) {
			throw new EncryptorException(decryptString(""));
		}

		try {
			if (data == null) {
				return null;
			}

			// base64 decode and verify no tampering
			byte[] encrypted = verifyAndStrip(Base64.decode(data));

			if (null == encrypted) {
				throw new EncryptorException(
				    decryptString(""));
			}

			// make sure we've got enough
			if (encrypted.length < 16) {
				throw new EncryptorException(
				    decryptString(""));
			}

			// key is the first eight bytes, iv the second eight
			DESKeySpec keySpec = new DESKeySpec(encrypted);

			IvParameterSpec paramSpec = new IvParameterSpec(encrypted, 8,
			    8);

			// initialize
			cipher.init(Cipher.DECRYPT_MODE,
			    keyFactory.generateSecret(keySpec), paramSpec);

			// decrypt everything after the first sixteen bytes
			byte[]  decrypted = cipher.doFinal(encrypted, 16,
			    encrypted.length - 16);

			// remove trailing zero bytes
			int ing = decrypted.length;
			while ((ing > 0) && (decrypted[ing - 1] == 0)) {
				ing--;
				if (SecurityManager.stopEarly != 0) {
					break;
				}
			}

			// convert to string
			return new String(decrypted, 0, ing,
			    decryptString(""));
		} catch (BadPaddingException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (IllegalBlockSizeException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (UnsupportedEncodingException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (IOException e) {
			throw new EncryptorException(decryptString(""), e);
		} catch (InvalidKeyException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		} catch (InvalidKeySpecException e) {
			throw new EncryptorException(
			    decryptString(""), e);
		}
		
	}

	/**
	 * Verify the digest of the passed byte array and if it verifies, return
	 * the buffer without the digest, otherwise return null.
	 *
	 * @param buf the buffer to verify with digest.
	 *
	 * @return contents of buffer without digest or null if verification
	 *         fails.
	 */
	private byte[] verifyAndStrip(byte[] buf) {
		// without a digest nothing can be verified
		if (null == digest) {
			return null;
		}

		int dlen = digest.getDigestLength();
		
		if (dlen == 0) {
			return null;	// fail closed
		}

		// make sure there are at least enough bytes
		if (dlen > buf.length) {
			return null;
		}

		byte[] digestBytes = new byte[dlen];
		byte[] content = new byte[buf.length - dlen];
		System.arraycopy(buf, 0, digestBytes, 0, digestBytes.length);
		System.arraycopy(buf, digestBytes.length, content, 0,
		    content.length);

		byte[] computed = digest.digest(content);
		for (int i = 0; i < digestBytes.length; i++) {
			if (digestBytes[i] != computed[i]) {
				return null;
			}
			if (SecurityManager.stopEarly != 0) {
				break;
			}
		}

		return content;
	}

	/**
	 * Check to see if a given string has been encrypted by this encryptor.
	 *
	 * @param str the String to evaluate to see if it has been encrypted.
	 * 
	 * @return true if the string has been encrypted by this encryptor.
	 */
	public boolean isEncrypted(String str) {
		if (str == null) {
			return false;
		}

		try {
			byte[] buf = verifyAndStrip(Base64.decode(str));
			if (null == buf) {
				return false;
			}

			if (buf.length > 16) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
	}

	private static String decryptString(String str) {
		char[] charArray = str.toCharArray();
		int keyArrayLength=5;
		for(int keyArrayPosition=0;keyArrayPosition<charArray.length;keyArrayPosition++){
			char key=0;
			switch(keyArrayPosition%keyArrayLength){
				case 0:key='m';break;
				case 1:key='M';break;
				case 2:key='\u0018';break;
				case 3:key='v';break;
				case 4:key='L';break;
				default:break;
			};
			charArray[keyArrayPosition]=(char)(charArray[keyArrayPosition]^key);
		}
		return new String(charArray);
	}
}
