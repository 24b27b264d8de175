// Stands in for io.ipfs.api.MerkleNode of the IPFS Java client: an entry that IPFS.add answers, with its hash.
package io.ipfs.api;

import io.ipfs.multihash.Multihash;

public class MerkleNode {
	public final Multihash hash;

	MerkleNode(Multihash hash) {
		this.hash = hash;
	}
}
