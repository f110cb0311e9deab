/*
 * Holds what is read from a signed ASiC zip: the signature bytes, their entry name, and the signed
 * data's entry name.
 */
package it.sellatec.ellips.capi.asic.generator;

/**
 * Information relating to an ASiC signed zip file
 *
 */
public class ASiCSignData {
	/**
	 * Null means no signature has been found yet.
	 */
	private byte[] signature = null;
	private String signatureEntryName;
	private String signedDataEntryName = null;

	public byte[] getSignature() {
		return signature;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to it show through
	 * getSignature.
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getSignatureEntryName() {
		return signatureEntryName;
	}

	public void setSignatureEntryName(String signatureEntryName) {
		this.signatureEntryName = signatureEntryName;
	}

	public String getSignedDataEntryName() {
		return signedDataEntryName;
	}

	public void setSignedDataEntryName(String signedDataEntryName) {
		this.signedDataEntryName = signedDataEntryName;
	}

}
