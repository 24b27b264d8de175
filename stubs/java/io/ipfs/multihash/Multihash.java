// Stands in for io.ipfs.multihash.Multihash of the IPFS Java client (java-multihash): the bytes of a
// multihash (hash code, digest length, digest) and their base58 text, the "Qm..." form.
package io.ipfs.multihash;

import java.math.BigInteger;

public class Multihash {
	private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	private static final BigInteger BASE = BigInteger.valueOf(58);
	private final byte[] bytes;

	public Multihash(byte[] multihash) {
		bytes = multihash.clone();
	}

	public String toBase58() {
		StringBuilder sb = new StringBuilder();
		for (BigInteger n = new BigInteger(1, bytes); n.signum() > 0; n = n.divide(BASE))
			sb.append(ALPHABET.charAt(n.mod(BASE).intValue()));
		for (int i = 0; i < bytes.length && bytes[i] == 0; i++)
			sb.append('1');
		return sb.reverse().toString();
	}

	public static Multihash fromBase58(String base58) {
		BigInteger n = BigInteger.ZERO;
		int zeros = 0;
		for (char c : base58.toCharArray()) {
			int digit = ALPHABET.indexOf(c);
			if (digit < 0)
				throw new IllegalStateException("Invalid base58 character '" + c + "' in " + base58);
			n = n.multiply(BASE).add(BigInteger.valueOf(digit));
		}
		while (zeros < base58.length() && base58.charAt(zeros) == '1')
			zeros++;
		byte[] v = n.toByteArray();
		int skip = v[0] == 0 ? 1 : 0; // sign byte, or the zero itself
		byte[] out = new byte[zeros + v.length - skip];
		System.arraycopy(v, skip, out, zeros, v.length - skip);
		return new Multihash(out);
	}
}
