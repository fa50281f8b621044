package solmelor.aplog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.openssl.PEMReader;

/**
 * Provides several utility functions used to prepare/process AP log data
 */
public class APLogUtil {
	
	// The secret prime number is an integer that is not divisible by 16
	private static final long SECRET_PRIME = 173;
	/* The secret residues are integers ranging from 0 to SECRET_PRIME - 1, one per stage */
	private static final long[] SECRET_RESIDUE = { 71, 73 };
	
	public static byte[] macAddrToByteArr(String macAddr) {
		byte[] macAddrBytes = new byte[6];
		StringTokenizer macAddrTokens = new StringTokenizer(macAddr, ":", false);
		for (int i = 5; i >= 0; i--) {
			if (macAddrTokens.hasMoreTokens()) {
				macAddrBytes[i] = (byte) Integer.parseInt(macAddrTokens.nextToken(), 16);
			} else {
				throw new IllegalArgumentException("Malformed MacAddress with less than 6 octets");
			}
		}
		
		return macAddrBytes;
	}
	
	public static String byteArrToMacAddr(byte[] macBytes) {
		StringBuilder macBuilder = new StringBuilder();
		for (int i = 5; i >= 0; i--) {
			int octet = macBytes[i] & 0xFF;
			if (octet < 0x10) {
				macBuilder.append("0");
			}

			macBuilder.append(Integer.toHexString(octet)).append(":");
		}

		return macBuilder.substring(0, macBuilder.length() - 1);
	}

	public static String hexStrToMacAddr(String hexStr) {
		MacStringBuilder macBuilder = new MacStringBuilder();
		
		for (int i = 12 - hexStr.length(); i > 0; i--) {
			macBuilder.append('0');
		}
		for (int i = 0; i < hexStr.length(); i++) {
			macBuilder.append(hexStr.charAt(i));
		}

		return macBuilder.toString();
	}
	
	public static String longToMacAddr(long macValue) {
		return hexStrToMacAddr(Long.toHexString(macValue));
	}
	
	public static Long macAddrToLong(String macAddr) {
		return Long.parseLong(macAddr.replaceAll("\\:", ""), 16);
	}
	
	static char[] codeChars = "GHJKMNPRSTUVWXYZ".toCharArray();
	
	/**
	 * Generates a verification code based on the hash
	 * 
	 * @param hash The hash on which to base the verification code
	 * @param stage The stage whose secret residue is used
	 * @return The verification code
	 */
	public static String genVerificationCode(String hash, int stage) {
		Random rand = new Random();
		byte[] hashBytes = hexDecode(hash);
		long foldedHash = foldHash(hashBytes);
		long veriInt = (foldedHash * SECRET_PRIME) + SECRET_RESIDUE[stage];
		if (veriInt < 0) {
			veriInt = -veriInt;
		}
		String result = Long.toHexString(veriInt);
		int numZeros = 8 - result.length();

		// Pad the code to eight characters with random non-hex letters
		String zeros = "";
		for (int i = 0; i < numZeros; i++) {
			zeros += codeChars[rand.nextInt(16)];
		}

		return (zeros + result).toUpperCase();
	}

	/**
	 * Verifies a code based on the hash.
	 * 
	 * @param veriStr The supposed-to-be-correct verification code
	 * @param hash The hash on which to base the verification code
	 * @param stage The stage to match the verification code to
	 * @return Whether the verification code is valid
	 */
	public static boolean verifyCode(String veriStr, String hash, int stage) {
		// First check that stage is valid
		if (stage < 0 || stage >= SECRET_RESIDUE.length) {
			return false;
		}

		// Remove the random characters
		for (int i = 0; i < 16; i++) {
			veriStr = veriStr.replace(codeChars[i], '0');
			veriStr = veriStr.replace(Character.toLowerCase(codeChars[i]), '0');
		}
		
		long veriInt = 0;
		boolean result = false;
		
		try {
			veriInt = Long.parseLong(veriStr, 16);
		} catch (NumberFormatException e) {
			return result;
		}		
		
		long residue = veriInt % SECRET_PRIME;
		
		if (residue == SECRET_RESIDUE[stage]) {
			result = true;
		} else {
			result = false;
		}

		if (result) {
			byte[] hashBytes = hexDecode(hash);
			long foldedHash = foldHash(hashBytes);
			
			result = result && (foldedHash == (veriInt / SECRET_PRIME));
		}

		return result;
	}
	
	/**
	 * Reduces the hash to a single byte value
	 * 
	 * @param hashBytes The hash to fold
	 * @return The folded hash, in the range 0 to 255
	 */
	private static int foldHash(byte[] hashBytes) {
		// Bit-wise XOR each chunk of the hash together to get the result
		int foldedHash = hashBytes[0] & 0xFF;
		for (int i = 1; i < hashBytes.length; i++) {
			foldedHash = (foldedHash & 0xFF) ^ hashBytes[i];
		}
		
		int result = foldedHash & 0xFF;

		if (result < 0) {
			result = -result;
		}
		
		return result;
	}
	
	static final byte[] encodingTable = {
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	    (byte)'8', (byte)'9', (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f'
	};
	
	static final byte[] decodingTable;
	
	static {
	    decodingTable = new byte[128];
	    
	    for (int i = 0; i < encodingTable.length; i++) {
	    	decodingTable[encodingTable[i]] = (byte) i;
	    }
	    
	    decodingTable['A'] = decodingTable['a'];
	    decodingTable['B'] = decodingTable['b'];
	    decodingTable['C'] = decodingTable['c'];
	    decodingTable['D'] = decodingTable['d'];
	    decodingTable['E'] = decodingTable['e'];
	    decodingTable['F'] = decodingTable['f'];
	}
	
	/**
	 * Decodes hexadecimal data
	 * 
	 * @param data The string to decode
	 */
	private static byte[] hexDecode(
		    String    data)    
		{    
		    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	
		    int        outLen = 0;

		    int        end = data.length();

		    while (end > 0)
		    {
		        if (!Character.isWhitespace(data.charAt(end - 1)))
		        {
		            break;
		        }
		        
		        end--;
		    }

		    int        i = 0;

		    while (i < end)
		    {
		        while (i < end && Character.isWhitespace(data.charAt(i)))
		        {
		            i++;
		        }
		        
		        byte    b1 = decodingTable[data.charAt(i++)];

		        while (i < end && Character.isWhitespace(data.charAt(i)))
		        {
		            i++;
		        }
		        
		        byte    b2 = decodingTable[data.charAt(i++)];
		        
		        bOut.write((b1 << 4) | b2);
		        
		        outLen++;
		    }

		    return bOut.toByteArray();    
		}
	
	/**
	 * This is inner class to encrypt data with an RSA public key
	 *
	 */
	public static class EncryptionUtil {
		
		private PublicKey pubkey;
		private Cipher cipher;
		
		public EncryptionUtil(InputStream pubKeyIn)
	            throws NoSuchAlgorithmException, NoSuchProviderException,
	            NoSuchPaddingException, IOException {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			
			PEMReader keyReader = new PEMReader(new InputStreamReader (pubKeyIn));
			pubkey = (PublicKey) keyReader.readObject();
			keyReader.close();
		}
		
		/**
		 * The encrypt method takes clear data, encrypts it block by block
		 * with the pubkey and then writes the cipher block data to the output stream
		 * 
		 * @param clearData	The clear data to encrypt
		 * @param cipherBlocksOut The destination of the cipher blocks
		 */
		public void encrypt(byte[] clearData, OutputStream cipherBlocksOut)
				throws InvalidKeyException, IllegalBlockSizeException, 
					BadPaddingException, IOException {
			encrypt(clearData, 0, clearData.length, cipherBlocksOut);
		}
		
		/**
		 * The encrypt method encrypts range of data from index startIx to length - 1
		 * 
		 * @param clearData	The data to encrypt
		 * @param startIx The index into clearData of the first byte to encrypt
		 * @param length The index into clearData just past the last byte to encrypt
		 * @param cipherBlocksOut The destination of the cipher blocks
		 */
		public void encrypt(byte[] clearData, int startIx, int length, OutputStream cipherBlocksOut)
			throws InvalidKeyException, IllegalBlockSizeException, 
				BadPaddingException, IOException {
			do {
				cipher.init(Cipher.ENCRYPT_MODE, pubkey);
				int lengthToProcess = cipher.getBlockSize();
				if (lengthToProcess > (length - startIx)) {
					lengthToProcess = length - startIx;
				}
				byte[] cipherBlock = cipher.doFinal(clearData,
						startIx, lengthToProcess);
				startIx += cipher.getBlockSize();
				cipherBlocksOut.write(cipherBlock);
			} while (startIx < length);
			
			cipherBlocksOut.flush();
		}
	}
	
	/**
	 * This is inner class to decrypt data with an RSA private key
	 *
	 */
	public static class DecryptionUtil {
		
		private PrivateKey decryptKey;
		private Cipher decryptCipher;

		public DecryptionUtil(InputStream keyIn)
			throws IOException, NoSuchAlgorithmException,
				NoSuchProviderException, NoSuchPaddingException {
			PEMReader keyReader = new PEMReader(new InputStreamReader (keyIn));
			KeyPair keys = (KeyPair)keyReader.readObject();
			
			decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			decryptKey = keys.getPrivate();
			
			keyReader.close();
		}
		
		public void decrypt(byte[] cipherData, OutputStream clearDataOut)
			throws InvalidKeyException, IllegalBlockSizeException,
				BadPaddingException, IOException {
			decrypt(cipherData, 0, cipherData.length, clearDataOut);
		}
		
		public void decrypt(byte[] cipherData, int startIx, int length,
				OutputStream clearDataOut)
			throws InvalidKeyException, IllegalBlockSizeException,
				BadPaddingException, IOException {
			do {
				decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey);
				byte[] clearBlock = decryptCipher.doFinal(cipherData,
						startIx, decryptCipher.getBlockSize());
				startIx += decryptCipher.getBlockSize();
				clearDataOut.write(clearBlock);
			} while (startIx < length);
		}
		
		/**
		 * @return The block size of this cipher in bytes
		 */
		public int getBlockSize() throws InvalidKeyException {
			decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey);
			return decryptCipher.getBlockSize();
		}
	}
	
	/** 
	 * Builds a mac address string, inserting a colon after every second appended character
	 */
	static class MacStringBuilder {
		private StringBuilder builder;
		private int  callsToAppend;
	
		public MacStringBuilder() {
			builder = new StringBuilder();
			callsToAppend = 0;
		}
		
		public MacStringBuilder append(char ch) {
			builder.append(ch);
			callsToAppend++;
			if (callsToAppend % 2 == 0) {
				builder.append(':');
			}
			return this;
		}
		
		@Override
		public String toString() {
			return builder.substring(0, builder.length() - 1);
		}
	}
}
