// Part of the Fabric stand-in (see FabricStandIn): one peer (gRPC Endorser and Deliver). It answers
// the system chaincodes cscc, lscc and qscc and runs the user chaincode stand-in (the Message JSON
// store of HOSTS.md) itself, signing every proposal response with its key; the writes it endorses
// take effect when the orderer's block commits. Deliver streams the blocks of a joined channel.
package stubs.fabric;

import com.google.protobuf.ByteString;
import io.grpc.BindableService;
import io.grpc.stub.StreamObserver;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.BlockMetadataIndex;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.Header;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Ledger.BlockchainInfo;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset.NsReadWriteSet;
import org.hyperledger.fabric.protos.ledger.rwset.Rwset.TxReadWriteSet;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset.KVRWSet;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset.KVWrite;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeDeploymentSpec;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeID;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeInvocationSpec;
import org.hyperledger.fabric.protos.peer.Chaincode.ChaincodeSpec;
import org.hyperledger.fabric.protos.peer.DeliverGrpc;
import org.hyperledger.fabric.protos.peer.EndorserGrpc;
import org.hyperledger.fabric.protos.peer.FabricProposal.ChaincodeAction;
import org.hyperledger.fabric.protos.peer.FabricProposal.ChaincodeProposalPayload;
import org.hyperledger.fabric.protos.peer.FabricProposal.Proposal;
import org.hyperledger.fabric.protos.peer.FabricProposal.SignedProposal;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.Endorsement;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.ProposalResponse;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.ProposalResponsePayload;
import org.hyperledger.fabric.protos.peer.FabricProposalResponse.Response;
import org.hyperledger.fabric.protos.peer.FabricTransaction.ProcessedTransaction;
import org.hyperledger.fabric.protos.peer.PeerEvents.DeliverResponse;
import org.hyperledger.fabric.protos.peer.Query.ChaincodeInfo;
import org.hyperledger.fabric.protos.peer.Query.ChaincodeQueryResponse;

final class PeerNode {

	private final String name;
	private final FabricStandIn.Id id;
	private final OrdererNode orderer;
	private final Map<String, Ledger> ledgers = new ConcurrentHashMap<>();
	private final Map<String, ChaincodeDeploymentSpec> installed = new TreeMap<>(); // "name:version" -> package

	PeerNode(String name, FabricStandIn.Id id, OrdererNode orderer) {
		this.name = name;
		this.id = id;
		this.orderer = orderer;
	}

	BindableService endorser() {
		return new EndorserGrpc.EndorserImplBase() {
			@Override
			public void processProposal(SignedProposal sp, StreamObserver<ProposalResponse> out) {
				out.onNext(process(sp));
				out.onCompleted();
			}
		};
	}

	BindableService deliver() {
		return new DeliverGrpc.DeliverImplBase() {
			@Override
			public StreamObserver<Envelope> deliver(StreamObserver<DeliverResponse> out) {
				return FabricStandIn.requests(env -> FabricStandIn.deliver(env, ledgers::get, out, new FabricStandIn.Out() {
					public void block(Block b) {
						out.onNext(DeliverResponse.newBuilder().setBlock(b).build());
					}

					public void done(Status s) {
						out.onNext(DeliverResponse.newBuilder().setStatus(s).build());
						out.onCompleted();
					}
				}));
			}
		};
	}

	/** Runs the proposal's chaincode; success is a response signed over payload and endorser. */
	ProposalResponse process(SignedProposal sp) {
		try {
			// Unlike a Fabric peer, which checks the proposal's signature and creator before
			// running any chaincode, this stub never reads the signature in sp. Any well-formed
			// proposal is executed and endorsed.
			Proposal prop = Proposal.parseFrom(sp.getProposalBytes());
			Header h = Header.parseFrom(prop.getHeader());
			ChannelHeader ch = ChannelHeader.parseFrom(h.getChannelHeader());
			ChaincodeProposalPayload cpp = ChaincodeProposalPayload.parseFrom(prop.getPayload());
			ChaincodeSpec spec = ChaincodeInvocationSpec.parseFrom(cpp.getInput()).getChaincodeSpec();
			List<ByteString> args = spec.getInput().getArgsList();
			String cc = spec.getChaincodeId().getName(), fn = args.isEmpty() ? "" : args.get(0).toStringUtf8();
			Map<String, Map<String, ByteString>> writes = new LinkedHashMap<>();
			ByteString payload;
			switch (cc) {
			case "cscc":
				payload = cscc(fn, args);
				break;
			case "lscc":
				payload = lscc(fn, args, ch.getChannelId(), writes);
				break;
			case "qscc":
				payload = qscc(fn, args);
				break;
			default:
				payload = chaincode(cc, fn, args, ch, writes);
			}
			return endorse(h, cpp, spec.getChaincodeId(), payload, writes);
		} catch (Exception e) {
			System.out.println(name + ": proposal failed: " + e);
			return ProposalResponse.newBuilder().setVersion(1)
					.setResponse(Response.newBuilder().setStatus(500).setMessage(String.valueOf(e.getMessage()))).build();
		}
	}

	private ProposalResponse endorse(Header h, ChaincodeProposalPayload cpp, ChaincodeID cc, ByteString payload,
			Map<String, Map<String, ByteString>> writes) {
		Response resp = Response.newBuilder().setStatus(200).setPayload(payload).build();
		// The read-write set carries only writes. A Fabric endorser also records the keys and
		// versions its chaincode read, for conflict checks at commit. Proposals endorsed here
		// never carry reads, and Ledger.apply only applies writes.
		TxReadWriteSet.Builder rws = TxReadWriteSet.newBuilder().setDataModel(TxReadWriteSet.DataModel.KV);
		writes.forEach((ns, kv) -> {
			KVRWSet.Builder set = KVRWSet.newBuilder();
			kv.forEach((k, v) -> set.addWrites(KVWrite.newBuilder().setKey(k).setValue(v)));
			rws.addNsRwset(NsReadWriteSet.newBuilder().setNamespace(ns).setRwset(set.build().toByteString()));
		});
		ChaincodeAction action = ChaincodeAction.newBuilder().setResults(rws.build().toByteString()).setResponse(resp).setChaincodeId(cc).build();
		byte[] proposalHash = FabricStandIn.sha256(h.getChannelHeader().concat(h.getSignatureHeader())
				.concat(cpp.toBuilder().clearTransientMap().build().toByteString()).toByteArray());
		ByteString prp = ProposalResponsePayload.newBuilder().setProposalHash(ByteString.copyFrom(proposalHash))
				.setExtension(action.toByteString()).build().toByteString();
		ByteString endorser = id.serialized();
		Endorsement e = Endorsement.newBuilder().setEndorser(endorser)
				.setSignature(ByteString.copyFrom(id.sign(prp.concat(endorser).toByteArray()))).build();
		return ProposalResponse.newBuilder().setVersion(1).setTimestamp(FabricStandIn.now()).setResponse(resp)
				.setPayload(prp).setEndorsement(e).build();
	}

	private Ledger ledger(String channel) {
		Ledger l = ledgers.get(channel);
		if (l == null) {
			throw new IllegalArgumentException("channel " + channel + " is not joined by peer " + name);
		}
		return l;
	}

	/** Configuration system chaincode: JoinChain and GetConfigBlock. */
	private ByteString cscc(String fn, List<ByteString> args) throws Exception {
		if (fn.equals("JoinChain")) {
			Block genesis = Block.parseFrom(args.get(1));
			String channel = FabricStandIn.channelHeader(Envelope.parseFrom(genesis.getData().getData(0))).getChannelId();
			synchronized (this) {
				if (ledgers.containsKey(channel)) {
					throw new IllegalStateException("cannot create ledger from genesis block: ledger [" + channel + "] already exists");
				}
				Ledger l = new Ledger();
				l.append(genesis);
				orderer.follow(channel, l);
				ledgers.put(channel, l);
			}
			System.out.println(name + ": joined " + channel);
			return ByteString.EMPTY;
		}
		if (fn.equals("GetConfigBlock")) {
			Ledger l = ledger(args.get(1).toStringUtf8());
			return l.block(l.lastConfig()).toByteString();
		}
		throw new IllegalArgumentException("function " + fn + " not found in cscc");
	}

	/** Lifecycle system chaincode: install, getinstalledchaincodes, deploy, upgrade, getchaincodes. */
	private ByteString lscc(String fn, List<ByteString> args, String channel, Map<String, Map<String, ByteString>> writes)
			throws Exception {
		ChaincodeQueryResponse.Builder list = ChaincodeQueryResponse.newBuilder();
		switch (fn) {
		case "install": {
			ChaincodeDeploymentSpec cds = ChaincodeDeploymentSpec.parseFrom(args.get(1));
			ChaincodeID cid = cds.getChaincodeSpec().getChaincodeId();
			synchronized (installed) {
				if (installed.putIfAbsent(cid.getName() + ":" + cid.getVersion(), cds) != null) {
					throw new IllegalStateException("chaincode " + cid.getName() + ":" + cid.getVersion() + " already exists");
				}
			}
			return ByteString.copyFromUtf8("OK");
		}
		case "getinstalledchaincodes":
			synchronized (installed) {
				installed.values().forEach(cds -> list.addChaincodes(info(cds)));
			}
			return list.build().toByteString();
		case "getchaincodes":
			for (ByteString v : ledger(channel).state("lscc").values()) {
				list.addChaincodes(ChaincodeInfo.parseFrom(v));
			}
			return list.build().toByteString();
		case "deploy":
		case "upgrade": {
			// Deploy and upgrade read only the channel (args 1) and the deployment spec (args 2).
			// Fabric's lscc also takes an endorsement policy and escc and vscc names, which this
			// stub ignores. It also neither starts the chaincode nor calls its Init; it only
			// writes the lscc record.
			Ledger l = ledger(args.get(1).toStringUtf8());
			ChaincodeID cid = ChaincodeDeploymentSpec.parseFrom(args.get(2)).getChaincodeSpec().getChaincodeId();
			ChaincodeDeploymentSpec cds;
			synchronized (installed) {
				cds = installed.get(cid.getName() + ":" + cid.getVersion());
			}
			if (cds == null) {
				throw new IllegalStateException("cannot get package for chaincode (" + cid.getName() + ":" + cid.getVersion() + ")");
			}
			ByteString current = l.state("lscc").get(cid.getName());
			if (fn.equals("deploy") && current != null) {
				throw new IllegalStateException("chaincode with name '" + cid.getName() + "' already exists");
			}
			if (fn.equals("upgrade") && current == null) {
				throw new IllegalStateException("cannot get chaincode data for " + cid.getName() + ": not instantiated");
			}
			if (fn.equals("upgrade") && ChaincodeInfo.parseFrom(current).getVersion().equals(cid.getVersion())) {
				throw new IllegalStateException("version already exists for chaincode with name '" + cid.getName() + "'");
			}
			ByteString record = info(cds).toByteString();
			writes.computeIfAbsent("lscc", k -> new LinkedHashMap<>()).put(cid.getName(), record);
			return record;
		}
		default:
			throw new IllegalArgumentException("function " + fn + " not found in lscc");
		}
	}

	private static ChaincodeInfo info(ChaincodeDeploymentSpec cds) {
		ChaincodeID c = cds.getChaincodeSpec().getChaincodeId();
		// Escc and vscc are always recorded as the fixed names "escc" and "vscc", whatever the
		// deploy request held. Fabric instead stores the names passed to deploy and falls back to
		// these only when none are given.
		return ChaincodeInfo.newBuilder().setName(c.getName()).setVersion(c.getVersion()).setPath(c.getPath())
				.setEscc("escc").setVscc("vscc").setId(ByteString.copyFrom(FabricStandIn.sha256(cds.getCodePackage().toByteArray()))).build();
	}

	/** Ledger query system chaincode. */
	private ByteString qscc(String fn, List<ByteString> args) throws Exception {
		Ledger l = ledger(args.get(1).toStringUtf8());
		Block b;
		switch (fn) {
		case "GetChainInfo": {
			Block last = l.last();
			return BlockchainInfo.newBuilder().setHeight(last.getHeader().getNumber() + 1)
					.setCurrentBlockHash(FabricStandIn.hash(last.getHeader()))
					.setPreviousBlockHash(last.getHeader().getPreviousHash()).build().toByteString();
		}
		case "GetBlockByNumber":
			b = l.block(Long.parseLong(args.get(2).toStringUtf8()));
			break;
		case "GetBlockByHash":
			b = l.byHash(args.get(2));
			break;
		case "GetBlockByTxID":
		case "GetTransactionByID": {
			long[] at = l.tx(args.get(2).toStringUtf8());
			if (at == null) {
				throw new IllegalArgumentException("no such transaction ID [" + args.get(2).toStringUtf8() + "] in index");
			}
			b = l.block(at[0]);
			if (fn.equals("GetTransactionByID")) {
				int i = (int) at[1];
				return ProcessedTransaction.newBuilder().setTransactionEnvelope(Envelope.parseFrom(b.getData().getData(i)))
						.setValidationCode(b.getMetadata().getMetadata(BlockMetadataIndex.TRANSACTIONS_FILTER_VALUE).byteAt(i))
						.build().toByteString();
			}
			break;
		}
		default:
			throw new IllegalArgumentException("function " + fn + " not found in qscc");
		}
		if (b == null) {
			throw new IllegalArgumentException("block not found");
		}
		return b.toByteString();
	}

	/**
	 * The user chaincode stand-in. "Invoke" with a Message stores each of its Data items; "Query"
	 * answers the Message with the stored Data items whose content holds every one of its Args as
	 * "name":"value". Both answer retCode "00", or "11" with one error when there is no data to store
	 * or nothing matched.
	 */
	private ByteString chaincode(String cc, String fn, List<ByteString> args, ChannelHeader ch,
			Map<String, Map<String, ByteString>> writes) {
		Ledger l = ledger(ch.getChannelId());
		if (!l.state("lscc").containsKey(cc)) {
			throw new IllegalStateException("chaincode " + cc + " is not instantiated on channel " + ch.getChannelId());
		}
		if (!fn.equals("Invoke") && !fn.equals("Query")) {
			throw new IllegalArgumentException("unknown function " + fn + ", expected Invoke or Query");
		}
		if (args.size() < 2) {
			throw new IllegalArgumentException(fn + " expects a Message JSON as its argument");
		}
		JsonObject msg = Json.createReader(new StringReader(args.get(1).toStringUtf8())).readObject();
		if (fn.equals("Invoke")) {
			JsonArray data = msg.get("data") instanceof JsonArray ? msg.getJsonArray("data") : JsonValue.EMPTY_JSON_ARRAY;
			if (data.isEmpty()) {
				return answer(msg, "11", null, "CC001", "Invoke: the message holds no data to store");
			}
			Map<String, ByteString> kv = new LinkedHashMap<>();
			for (int i = 0; i < data.size(); i++) {
				kv.put(ch.getTxId() + "~" + i, ByteString.copyFromUtf8(data.get(i).toString()));
			}
			writes.put(cc, kv);
			return answer(msg, "00", null, null, null);
		}
		JsonArray wanted = msg.get("args") instanceof JsonArray ? msg.getJsonArray("args") : JsonValue.EMPTY_JSON_ARRAY;
		JsonArrayBuilder found = Json.createArrayBuilder();
		int count = 0;
		for (ByteString v : l.state(cc).values()) {
			JsonObject item = Json.createReader(new StringReader(v.toStringUtf8())).readObject();
			String content = item.get("content") instanceof JsonString ? item.getString("content") : String.valueOf(item.get("content"));
			boolean all = true;
			for (JsonValue a : wanted) {
				JsonObject arg = (JsonObject) a;
				JsonValue value = arg.get("value");
				String text = value instanceof JsonString ? ((JsonString) value).getString() : String.valueOf(value);
				all &= Pattern.compile("\"" + Pattern.quote(arg.getString("name", "")) + "\"\\s*:\\s*\"" + Pattern.quote(text) + "\"")
						.matcher(content).find();
			}
			if (all) {
				found.add(item);
				count++;
			}
		}
		return count == 0 ? answer(msg, "11", JsonValue.EMPTY_JSON_ARRAY, "CC002", "Query: no stored data matches the message's args")
				: answer(msg, "00", found.build(), null, null);
	}

	/** The Message with retCode set, data replaced when given, and an error list of zero or one. */
	private static ByteString answer(JsonObject msg, String retCode, JsonArray data, String code, String statement) {
		JsonObjectBuilder b = Json.createObjectBuilder(msg).add("retCode", retCode);
		if (data != null) {
			b.add("data", data);
		}
		JsonArrayBuilder errors = Json.createArrayBuilder();
		if (code != null) {
			errors.add(Json.createObjectBuilder().add("code", code).add("statement", statement));
		}
		return ByteString.copyFromUtf8(b.add("error", errors).build().toString());
	}
}
