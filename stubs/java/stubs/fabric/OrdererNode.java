// Part of the Fabric stand-in (see FabricStandIn): the solo orderer (gRPC AtomicBroadcast).
// Broadcast creates a channel from a CONFIG_UPDATE (genesis config block), applies a CONFIG_UPDATE
// to an existing channel (new config block) and cuts each endorser transaction into a block of its
// own, which every peer that joined the channel commits at once. Deliver serves blocks by SeekInfo.
package stubs.fabric;

import com.google.protobuf.ByteString;
import io.grpc.stub.StreamObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.BlockData;
import org.hyperledger.fabric.protos.common.Common.BlockHeader;
import org.hyperledger.fabric.protos.common.Common.BlockMetadata;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.LastConfig;
import org.hyperledger.fabric.protos.common.Common.Metadata;
import org.hyperledger.fabric.protos.common.Common.MetadataSignature;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Configtx.Config;
import org.hyperledger.fabric.protos.common.Configtx.ConfigEnvelope;
import org.hyperledger.fabric.protos.common.Configtx.ConfigGroup;
import org.hyperledger.fabric.protos.common.Configtx.ConfigPolicy;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdate;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdateEnvelope;
import org.hyperledger.fabric.protos.common.Configtx.ConfigValue;
import org.hyperledger.fabric.protos.orderer.Ab.BroadcastResponse;
import org.hyperledger.fabric.protos.orderer.Ab.DeliverResponse;
import org.hyperledger.fabric.protos.orderer.AtomicBroadcastGrpc;
import org.hyperledger.fabric.protos.peer.FabricTransaction.TxValidationCode;

final class OrdererNode extends AtomicBroadcastGrpc.AtomicBroadcastImplBase {

	private final FabricStandIn net;
	private final FabricStandIn.Id id;
	private final Map<String, Ledger> chains = new HashMap<>();
	private final Map<String, List<Ledger>> followers = new HashMap<>(); // the joined peers' ledgers

	OrdererNode(FabricStandIn net, FabricStandIn.Id id) {
		this.net = net;
		this.id = id;
	}

	@Override
	public StreamObserver<Envelope> broadcast(StreamObserver<BroadcastResponse> out) {
		return new StreamObserver<Envelope>() {
			public void onNext(Envelope env) {
				BroadcastResponse r;
				try {
					r = order(env);
				} catch (Exception e) {
					r = response(Status.BAD_REQUEST, String.valueOf(e.getMessage()));
				}
				out.onNext(r);
			}

			public void onError(Throwable t) {
			}

			public void onCompleted() {
				out.onCompleted();
			}
		};
	}

	@Override
	public StreamObserver<Envelope> deliver(StreamObserver<DeliverResponse> out) {
		return FabricStandIn.requests(env -> FabricStandIn.deliver(env, this::chain, out, new FabricStandIn.Out() {
			public void block(Block b) {
				out.onNext(DeliverResponse.newBuilder().setBlock(b).build());
			}

			public void done(Status s) {
				out.onNext(DeliverResponse.newBuilder().setStatus(s).build());
				out.onCompleted();
			}
		}));
	}

	synchronized Ledger chain(String channel) {
		return chains.get(channel);
	}

	/** Lets a peer's ledger (holding the genesis block) catch up and commit every later block. */
	synchronized void follow(String channel, Ledger peer) throws Exception {
		Ledger l = chains.get(channel);
		if (l == null) {
			throw new IllegalStateException("channel " + channel + " is unknown to the orderer");
		}
		for (long n = peer.height(); n < l.height(); n++) {
			peer.append(l.block(n));
		}
		followers.get(channel).add(peer);
	}

	private synchronized BroadcastResponse order(Envelope env) throws Exception {
		Payload p = Payload.parseFrom(env.getPayload());
		ChannelHeader ch = ChannelHeader.parseFrom(p.getHeader().getChannelHeader());
		String channel = ch.getChannelId();
		Ledger l = chains.get(channel);
		if (ch.getType() == HeaderType.CONFIG_UPDATE_VALUE) {
			ConfigUpdate cu = ConfigUpdate.parseFrom(ConfigUpdateEnvelope.parseFrom(p.getData()).getConfigUpdate());
			if (!channel.equals(cu.getChannelId())) {
				return response(Status.BAD_REQUEST, "config update for channel " + cu.getChannelId() + " sent on channel " + channel);
			}
			Config config;
			if (l == null) {
				config = net.genesis(cu);
				l = new Ledger();
			} else {
				Config current = l.config();
				ConfigGroup group = merge(current.getChannelGroup(), cu.getWriteSet());
				if (group.equals(current.getChannelGroup())) {
					return response(Status.BAD_REQUEST, "config update for channel " + channel + " changes nothing");
				}
				config = Config.newBuilder().setSequence(current.getSequence() + 1).setChannelGroup(group).build();
			}
			ByteString data = ConfigEnvelope.newBuilder().setConfig(config).setLastUpdate(env).build().toByteString();
			Envelope configTx = FabricStandIn.envelope(id, FabricStandIn.payload(id, HeaderType.CONFIG, channel, data));
			if (chains.putIfAbsent(channel, l) == null) {
				followers.put(channel, new ArrayList<>());
			}
			cut(channel, l, configTx, true);
		} else if (ch.getType() == HeaderType.ENDORSER_TRANSACTION_VALUE) {
			if (l == null) {
				return response(Status.NOT_FOUND, "channel " + channel + " not found");
			}
			cut(channel, l, env, false);
		} else {
			return response(Status.BAD_REQUEST, "header type " + ch.getType() + " is not ordered here");
		}
		return response(Status.SUCCESS, "");
	}

	/**
	 * The config update rule (shared with Configtxlator): the write set follows the channel group;
	 * each value or policy in it that is new or has a higher version than the current one replaces
	 * it, recursively through the groups; new groups are added whole; a group whose own version rises
	 * keeps only the members its write set lists.
	 */
	static ConfigGroup merge(ConfigGroup current, ConfigGroup write) {
		ConfigGroup.Builder b = current.toBuilder();
		for (Map.Entry<String, ConfigValue> e : write.getValuesMap().entrySet()) {
			ConfigValue c = current.getValuesMap().get(e.getKey());
			if (c == null || e.getValue().getVersion() > c.getVersion()) {
				b.putValues(e.getKey(), e.getValue());
			}
		}
		for (Map.Entry<String, ConfigPolicy> e : write.getPoliciesMap().entrySet()) {
			ConfigPolicy c = current.getPoliciesMap().get(e.getKey());
			if (c == null || e.getValue().getVersion() > c.getVersion()) {
				b.putPolicies(e.getKey(), e.getValue());
			}
		}
		for (Map.Entry<String, ConfigGroup> e : write.getGroupsMap().entrySet()) {
			ConfigGroup c = current.getGroupsMap().get(e.getKey());
			b.putGroups(e.getKey(), c == null ? e.getValue() : merge(c, e.getValue()));
		}
		if (write.getVersion() > current.getVersion()) { // the group's own membership changed
			b.setVersion(write.getVersion()).setModPolicy(write.getModPolicy());
			current.getValuesMap().keySet().stream().filter(k -> !write.containsValues(k)).forEach(b::removeValues);
			current.getPoliciesMap().keySet().stream().filter(k -> !write.containsPolicies(k)).forEach(b::removePolicies);
			current.getGroupsMap().keySet().stream().filter(k -> !write.containsGroups(k)).forEach(b::removeGroups);
		}
		return b.build();
	}

	/** Cuts one envelope into the next block of the channel and has every joined peer commit it. */
	private void cut(String channel, Ledger l, Envelope env, boolean config) throws Exception {
		long n = l.height();
		Block prev = l.block(n - 1);
		BlockHeader h = BlockHeader.newBuilder().setNumber(n)
				.setPreviousHash(prev == null ? ByteString.EMPTY : FabricStandIn.hash(prev.getHeader()))
				.setDataHash(ByteString.copyFrom(FabricStandIn.sha256(env.toByteArray()))).build();
		LastConfig last = LastConfig.newBuilder().setIndex(config ? n : l.lastConfig()).build();
		BlockMetadata md = BlockMetadata.newBuilder()
				.addMetadata(signed(ByteString.EMPTY, h))
				.addMetadata(signed(last.toByteString(), h))
				.addMetadata(ByteString.copyFrom(new byte[] {(byte) TxValidationCode.VALID_VALUE}))
				.addMetadata(Metadata.getDefaultInstance().toByteString()).build();
		Block b = Block.newBuilder().setHeader(h).setData(BlockData.newBuilder().addData(env.toByteString())).setMetadata(md).build();
		l.append(b);
		for (Ledger peer : followers.get(channel)) {
			peer.append(b);
		}
		System.out.println("orderer: block " + n + " on " + channel + (config ? " (config)" : ""));
	}

	/** Block metadata signed by the orderer over value, signature header and block header. */
	private ByteString signed(ByteString value, BlockHeader h) {
		ByteString sh = FabricStandIn.signatureHeader(id).toByteString();
		byte[] sig = id.sign(value.concat(sh).concat(h.toByteString()).toByteArray());
		return Metadata.newBuilder().setValue(value).addSignatures(MetadataSignature.newBuilder()
				.setSignatureHeader(sh).setSignature(ByteString.copyFrom(sig))).build().toByteString();
	}

	private static BroadcastResponse response(Status s, String info) {
		return BroadcastResponse.newBuilder().setStatus(s).setInfo(info).build();
	}
}
