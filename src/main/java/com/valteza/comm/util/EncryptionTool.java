/*
 * Runs files through an AES cipher keyed from a password string, either over the whole file or
 * over selected equal-sized parts. encrypt and decrypt follow the same steps: validate the paths
 * and selection, recreate destFile, stream through a CipherInputStream with progress calls, then
 * close streams and delete temp files in finally. destFile is removed whenever result is still
 * false. In part mode, encrypt writes the ciphertext of all selected parts first, then the
 * unselected parts and trailing bytes unchanged. decrypt expects that layout and puts the bytes
 * back in their original order.
 */
package com.valteza.comm.util;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts or decrypts a whole file, or only selected parts of it; progress(max, value) reports the
 * bytes written so far.
 */
public class EncryptionTool {

	/**
	 * Does nothing here. A subclass can override it to receive updates, which arrive on the thread
	 * running encrypt or decrypt.
	 */
	public void progress(long max, long value) {
	}

	/**
	 * An entry of 1 in encryptSelectParts selects that part and any other value leaves it as is;
	 * null means the whole file. Returns true only when the whole output was written.
	 */
	public boolean encrypt(File sourceFile, File destFile, String key, int[] encryptSelectParts) {
		boolean result = false;
		// assert
		boolean isEncrypt = true;
		// A failed check only clears isEncrypt. The destFile step below still runs, so an existing
		// destFile is replaced by an empty one even when the source is missing.
		if (!sourceFile.exists() || !sourceFile.isFile()) {
			isEncrypt = false;
		}
		if (destFile.exists() && destFile.isDirectory()) {
			isEncrypt = false;
		} else {
			try {
				// getAbsoluteFile gives a relative path a parent, so mkdirs can create any missing
				// directories before the empty destFile is created.
				destFile.delete();
				destFile.getAbsoluteFile().getParentFile().mkdirs();
				destFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				isEncrypt = false;
			}
		}
		// All parts selected becomes null, which means whole-file mode; none selected means
		// nothing is done and false is returned. For example, {1,1} becomes null, while {1,0,1}
		// counts 2 and stays.
		if (encryptSelectParts != null) {
			int selectedCount = 0;
			for (int part : encryptSelectParts) {
				if (part == 1)
					selectedCount += 1;
			}
			if (encryptSelectParts.length == selectedCount)
				encryptSelectParts = null;
			if (selectedCount == 0)
				isEncrypt = false;
		}
		if (isEncrypt) {
			FileInputStream fis = null;
			CipherInputStream cis = null;
			FileOutputStream fos = null;
			File tempfile = null;

			try {
				// decrypt derives its key the same way, so both calls must pass the same key
				// string.
				SecretKeySpec skeySpec = setSecretKey(key);
				// No mode or padding is named, so the provider's default applies. The progress
				// estimates and decrypt's extra 16 bytes assume the output grows to the next
				// 16-byte boundary, by a full block when the input is already aligned.
				Cipher cipher = Cipher.getInstance("AES");

				// encrypt
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				fis = new FileInputStream(sourceFile);
				fos = new FileOutputStream(destFile);
				// Part mode needs at least 16 bytes per part, so each part holds a whole block;
				// for example, 3 parts need 48 bytes. Shorter files are encrypted whole.
				if (encryptSelectParts != null && sourceFile.length() >= encryptSelectParts.length * 16) {
					// Progress maximum: the source length plus the padding block, which equals the
					// final size of destFile in this mode.
					long length = sourceFile.length() + 16;

					// Part size is rounded down to a multiple of 16. For a 1000-byte file in 3
					// parts: 1000/16 = 62, 62/3 = 20, 20*16 = 320. The parts cover 960 bytes, and
					// the last 40 are copied as a plain tail.
					long partByteLength = sourceFile.length() / 16 / encryptSelectParts.length
							* 16l;

					long current = 0;
					// get encrypt part
					tempfile = File.createTempFile(SystemClock.elapsedRealtime() + "",
							".temp");
					byte[] buffer = new byte[1024 * 4];
					int read = 0;
					// First pass: gathers the plaintext of the selected parts into tempfile and
					// skips the rest, so they can be encrypted as one stream.
					FileOutputStream fos2 = new FileOutputStream(tempfile);
					for (int i = 0; i < encryptSelectParts.length; i++) {
						long lp = partByteLength;
						if (encryptSelectParts[i] == 1) {
							// Copies a part in 4096-byte chunks, then the remainder smaller than
							// the buffer.
							while (buffer.length < lp) {
								read = fis.read(buffer);
								fos2.write(buffer);
								lp -= buffer.length;
							}
							read = fis.read(buffer, 0, (int) lp);
							fos2.write(buffer, 0, (int) lp);
						} else {
							fis.skip(lp);
						}
					}
					fos2.close();
					// encrypt
					cis = new CipherInputStream(new FileInputStream(tempfile), cipher);

					// The ciphertext of the selected parts goes at the head of destFile. With
					// {1,0,1} and 320-byte parts that is 640 bytes plus a 16-byte padding block,
					// 656 in all, which is the length decrypt reads back.
					while ((read = cis.read(buffer)) > 0) {
						fos.write(buffer, 0, read);
						current += read;
						this.progress(length, current);
					}
					cis.close();
					cis = null;
					// The source is reopened so the second pass walks the parts again from offset
					// zero.
					fis.close();
					fis = null;
					// write unencrypted parts
					fis = new FileInputStream(sourceFile);
					// Second pass, the mirror of the first: unselected parts are appended
					// unchanged after the ciphertext, and selected ones are skipped.
					for (int i = 0; i < encryptSelectParts.length; i++) {
						long lp = partByteLength;
						if (encryptSelectParts[i] != 1) {
							while (buffer.length < lp) {
								read = fis.read(buffer);
								fos.write(buffer);
								current += buffer.length;
								lp -= buffer.length;
								this.progress(length, current);
							}
							read = fis.read(buffer, 0, (int) lp);
							fos.write(buffer, 0, (int) lp);
							current += lp;
							this.progress(length, current);
						} else {
							fis.skip(lp);
						}
					}
					// write all end
					while ((read = fis.read(buffer)) > 0) {
						// Copies bytes past the last whole part unchanged, for example the 40-byte
						// tail of a 1000-byte file.
						fos.write(buffer, 0, read);
						current += read;
						this.progress(length, current);
					}
					fos.close();
					fos = null;
					fis.close();
					fis = null;
					// Streams are nulled after a normal close so finally does not close them
					// again; result becomes true only after that point.
					result = true;
				} else {
					// begin all encrypt
					long length = sourceFile.length() / 16 * 16 + 16;
					// Whole-file mode uses a progress maximum of the length rounded down to 16
					// plus one block, so 1000 gives 1008. Closing cis also closes the underlying
					// fis.
					cis = new CipherInputStream(fis, cipher);

					byte[] buffer = new byte[1024 * 4];

					int length_ = 0;
					long current = 0;
					while ((length_ = cis.read(buffer)) > 0) {
						fos.write(buffer, 0, length_);
						current += length_;
						this.progress(length, current);
					}

					fos.close();
					fos = null;
					cis.close();
					cis = null;
					result = true;
				}
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				// Closes only what is still open; streams already nulled after a normal close are
				// skipped.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (cis != null) {
					try {
						cis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The temp file is deleted on success and on failure.
				if (tempfile != null)
					tempfile.delete();
				if (!result) {
					destFile.delete();
				}
			}

		}
		return result;
	}

	/**
	 * Seeds a SHA1PRNG from a named provider with the password bytes in the platform charset, and
	 * uses it to initialise a 128-bit AES KeyGenerator. NoSuchProviderException is thrown where
	 * that provider is not installed.
	 */
	protected static SecretKeySpec setSecretKey(String password) throws NoSuchAlgorithmException,
			NoSuchProviderException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		sr.setSeed(password.getBytes());
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

		return skeySpec;
	}

	/**
	 * decryptSelectParts must match the array given to encrypt, because it determines where the
	 * ciphertext ends and how the parts are put back in order.
	 */
	public boolean decrypt(File sourceFile, File destFile, String key, int[] decryptSelectParts) {
		boolean result = false;
		// assert
		boolean isEncrypt = true;
		if (!sourceFile.exists() || !sourceFile.isFile()) {
			isEncrypt = false;
		}
		if (destFile.exists() && destFile.isDirectory()) {
			isEncrypt = false;
		} else {
			try {
				destFile.delete();
				destFile.getAbsoluteFile().getParentFile().mkdirs();
				destFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				isEncrypt = false;
			}
		}
		// Same normalisation as in encrypt: all selected means whole file, none selected means
		// return false.
		if (decryptSelectParts != null) {
			int selectedCount = 0;
			for (int part : decryptSelectParts) {
				if (part == 1)
					selectedCount += 1;
			}
			if (decryptSelectParts.length == selectedCount)
				decryptSelectParts = null;
			if (selectedCount == 0)
				isEncrypt = false;
		}
		if (isEncrypt) {
			FileInputStream fis = null;
			CipherInputStream cis = null;
			FileOutputStream fos = null;
			File tempfile = null;
			File tempfile2 = null;

			try {
				SecretKeySpec skeySpec = setSecretKey(key);
				Cipher cipher = Cipher.getInstance("AES");

				// decrypt
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				fis = new FileInputStream(sourceFile);
				fos = new FileOutputStream(destFile);
				// Part mode needs 16 bytes per part plus the padding block at the head.
				if (decryptSelectParts != null && sourceFile.length() >= decryptSelectParts.length * 16 + 16) {
					// Progress maximum: the restored file's length, that is, the source without
					// the padding block.
					long length = sourceFile.length() - 16;

					// Recovers encrypt's part size. For the 1000-byte example, destFile is 656 +
					// 320 + 40 = 1016 bytes; (1016 - 16)/16 = 62, 62/3 = 20, 20*16 = 320.
					long partByteLength = (sourceFile.length() - 16) / 16 / decryptSelectParts.length
							* 16l;
					// Size of the ciphertext at the head: the selected parts plus one padding
					// block, for example 640 + 16 = 656.
					long decryptLength = 0;
					for (int i = 0; i < decryptSelectParts.length; i++) {
						if (decryptSelectParts[i] == 1) {
							decryptLength += partByteLength;
						}
					}
					decryptLength += 16;
					long current = 0;
					// get decrypt part
					tempfile = File.createTempFile("1_" + SystemClock.elapsedRealtime(), ".temp");
					// decrypt temp
					tempfile2 = File.createTempFile("2_" + SystemClock.elapsedRealtime(), ".temp");
					// tempfile receives the raw ciphertext and tempfile2 its decryption, the
					// selected parts in order.
					byte[] buffer = new byte[1024 * 4];
					int read = 0;
					FileOutputStream fos2 = new FileOutputStream(tempfile);
					long lp = decryptLength;
					// Copies exactly decryptLength bytes into tempfile, which leaves fis at the
					// first unselected part.
					while (buffer.length < lp) {
						read = fis.read(buffer);
						fos2.write(buffer);
						lp -= buffer.length;
					}
					read = fis.read(buffer, 0, (int) lp);
					fos2.write(buffer, 0, (int) lp);
					fos2.close();
					// decrypt
					fos2 = new FileOutputStream(tempfile2);
					cis = new CipherInputStream(new FileInputStream(tempfile), cipher);

					// Decrypting the 656 bytes yields the 640 bytes of the selected parts, and
					// these are counted toward progress here.
					while ((read = cis.read(buffer)) > 0) {
						fos2.write(buffer, 0, read);
						current += read;
						this.progress(length, current);
					}

					fos2.close();
					cis.close();
					cis = null;

					// merge decrypted parts with the unencrypted parts that follow in the source
					FileInputStream fis2 = new FileInputStream(tempfile2);
					// Rebuilds the original order. Each selected part takes the next
					// partByteLength bytes of tempfile2, and each unselected one takes them from
					// fis, which continues after the ciphertext. Only the bytes read from fis are
					// added to current, since the decrypted bytes were counted above.
					for (int i = 0; i < decryptSelectParts.length; i++) {
						lp = partByteLength;
						if (decryptSelectParts[i] == 1) {
							while (buffer.length < lp) {
								read = fis2.read(buffer);
								fos.write(buffer);
								lp -= buffer.length;
							}
							read = fis2.read(buffer, 0, (int) lp);
							fos.write(buffer, 0, (int) lp);
						} else {
							while (buffer.length < lp) {
								read = fis.read(buffer);
								fos.write(buffer);
								current += buffer.length;
								lp -= buffer.length;
								this.progress(length, current);
							}
							read = fis.read(buffer, 0, (int) lp);
							fos.write(buffer, 0, (int) lp);
							current += lp;
							this.progress(length, current);
						}
					}

					// write all end
					while ((read = fis.read(buffer)) > 0) {
						// Copies the plain tail, the 40 bytes in the example.
						fos.write(buffer, 0, read);
						current += read;
						this.progress(length, current);
					}
					fis2.close();
					fos.close();
					fos = null;
					fis.close();
					fis = null;
					result = true;
				} else {
					// begin all decrypt
					long length = sourceFile.length();
					// Progress maximum is the encrypted length, so current ends below it by the
					// removed padding; for example, 1008 bytes decrypt to 1000.
					cis = new CipherInputStream(fis, cipher);

					byte[] buffer = new byte[1024 * 4];

					int length_ = 0;
					long current = 0;
					while ((length_ = cis.read(buffer)) > 0) {
						fos.write(buffer, 0, length_);
						current += length_;
						this.progress(length, current);
					}

					fos.close();
					fos = null;
					cis.close();
					cis = null;
					result = true;
				}
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (cis != null) {
					try {
						cis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Both temp files are deleted whatever the outcome.
				if (tempfile != null)
					tempfile.delete();
				if (tempfile2 != null)
					tempfile2.delete();
				if (!result) {
					destFile.delete();
				}
			}

		}
		return result;
	}

	/**
	 * Whole-file encryption from paths; decrypt below is its counterpart.
	 */
	public boolean encrypt(String sourcePath, String destPath, String key) {
		return encrypt(new File(sourcePath), new File(destPath), key, null);
	}

	public boolean decrypt(String sourcePath, String destPath, String key) {
		return decrypt(new File(sourcePath), new File(destPath), key, null);
	}

}
