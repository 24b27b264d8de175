// Part of the Fabric stand-in (see FabricStandIn): one channel's chain of blocks as the orderer or a
// peer keeps it, with the lookups qscc answers from and the world state that committed endorser
// transactions write (namespace "lscc" holds the instantiated chaincodes, others the chaincodes' data).
package stubs.fabric;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.BlockMetadataIndex;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Configtx.Config;
import org.hyperledger.fabric.protos.common.Configtx.ConfigEnvelope;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset.NsReadWriteSet;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset.TxReadWriteSet;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset.KVRWSet;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset.KVWrite;
import org.hyperledger.fabric.protos.peer.FabricProposal.ChaincodeAction;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.ProposalResponsePayload;
import org.hyperledger.fabric.protos.peer.FabricTransaction.ChaincodeActionPayload;
import org.hyperledger.fabric.protos.peer.FabricTransaction.Transaction;
import org.hyperledger.fabric.protos.peer.FabricTransaction.TransactionAction;

final class Ledger {

	private final List<Block> blocks = new ArrayList<>();
	private final Map<String, long[]> txs = new HashMap<>(); // tx id -> {block, index in block}
	private final Map<ByteString, Long> hashes = new HashMap<>();
	private final Map<String, Map<String, ByteString>> state = new HashMap<>();
	private long lastConfig;
	private Config config;

	/** Commits a block: indexes it, takes its config, applies the writes of its valid transactions. */
	synchronized void append(Block b) throws InvalidProtocolBufferException {
		long n = blocks.size();
		blocks.add(b);
		hashes.put(FabricStandIn.hash(b.getHeader()), n);
		ByteString filter = b.getMetadata().getMetadataCount() > BlockMetadataIndex.TRANSACTIONS_FILTER_VALUE
				? b.getMetadata().getMetadata(BlockMetadataIndex.TRANSACTIONS_FILTER_VALUE) : ByteString.EMPTY;
		for (int i = 0; i < b.getData().getDataCount(); i++) {
			Payload p = Payload.parseFrom(Envelope.parseFrom(b.getData().getData(i)).getPayload());
			ChannelHeader ch = ChannelHeader.parseFrom(p.getHeader().getChannelHeader());
			txs.putIfAbsent(ch.getTxId(), new long[] {n, i});
			if (ch.getType() == HeaderType.CONFIG_VALUE) {
				lastConfig = n;
				config = ConfigEnvelope.parseFrom(p.getData()).getConfig();
			} else if (ch.getType() == HeaderType.ENDORSER_TRANSACTION_VALUE && (filter.size() <= i || filter.byteAt(i) == 0)) {
				apply(Transaction.parseFrom(p.getData()));
			}
		}
		notifyAll();
	}

	private void apply(Transaction tx) throws InvalidProtocolBufferException {
		for (TransactionAction a : tx.getActionsList()) {
			ByteString prp = ChaincodeActionPayload.parseFrom(a.getPayload()).getAction().getProposalResponsePayload();
			ChaincodeAction action = ChaincodeAction.parseFrom(ProposalResponsePayload.parseFrom(prp).getExtension());
			for (NsReadWriteSet ns : TxReadWriteSet.parseFrom(action.getResults()).getNsRwsetList()) {
				Map<String, ByteString> kv = state.computeIfAbsent(ns.getNamespace(), k -> new LinkedHashMap<>());
				for (KVWrite w : KVRWSet.parseFrom(ns.getRwset()).getWritesList()) {
					if (w.getIsDelete()) {
						kv.remove(w.getKey());
					} else {
						kv.put(w.getKey(), w.getValue());
					}
				}
			}
		}
	}

	synchronized long height() {
		return blocks.size();
	}

	synchronized Block block(long n) {
		return n >= 0 && n < blocks.size() ? blocks.get((int) n) : null;
	}

	synchronized Block last() {
		return blocks.get(blocks.size() - 1);
	}

	synchronized Block byHash(ByteString hash) {
		Long n = hashes.get(hash);
		return n == null ? null : blocks.get(n.intValue());
	}

	synchronized long[] tx(String txId) {
		return txs.get(txId);
	}

	synchronized long lastConfig() {
		return lastConfig;
	}

	synchronized Config config() {
		return config;
	}

	/** A copy of one namespace of the committed state, in the order the keys were first written. */
	synchronized Map<String, ByteString> state(String namespace) {
		return new LinkedHashMap<>(state.getOrDefault(namespace, new LinkedHashMap<>()));
	}

	/** Block n, waiting until it is committed; null when cancelled first. */
	synchronized Block await(long n, BooleanSupplier cancelled) throws InterruptedException {
		while (n >= blocks.size()) {
			if (cancelled.getAsBoolean()) {
				return null;
			}
			wait(500);
		}
		return blocks.get((int) n);
	}
}
