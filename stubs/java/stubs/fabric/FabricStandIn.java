// Stands in for the Hyperledger Fabric 1.x network the SDK runs against: what cryptogen and
// configtxgen would write (crypto material, channel creation transactions), one solo orderer
// (OrdererNode) and every configured peer (PeerNode), all plain gRPC on 127.0.0.1, state in memory.
// Usage: java stubs.fabric.FabricStandIn [config.properties]; -Dkey=value overrides a setting.
package stubs.fabric;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;
import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.hyperledger.fabric.protos.common.Common.Block;
import org.hyperledger.fabric.protos.common.Common.BlockHeader;
import org.hyperledger.fabric.protos.common.Common.ChannelHeader;
import org.hyperledger.fabric.protos.common.Common.Envelope;
import org.hyperledger.fabric.protos.common.Common.Header;
import org.hyperledger.fabric.protos.common.Common.HeaderType;
import org.hyperledger.fabric.protos.common.Common.Payload;
import org.hyperledger.fabric.protos.common.Common.SignatureHeader;
import org.hyperledger.fabric.protos.common.Common.Status;
import org.hyperledger.fabric.protos.common.Configtx.Config;
import org.hyperledger.fabric.protos.common.Configtx.ConfigGroup;
import org.hyperledger.fabric.protos.common.Configtx.ConfigPolicy;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdate;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdateEnvelope;
import org.hyperledger.fabric.protos.common.Configtx.ConfigValue;
import org.hyperledger.fabric.protos.common.Configuration.BlockDataHashingStructure;
import org.hyperledger.fabric.protos.common.Configuration.Capabilities;
import org.hyperledger.fabric.protos.common.Configuration.Capability;
import org.hyperledger.fabric.protos.common.Configuration.Consortium;
import org.hyperledger.fabric.protos.common.Configuration.HashingAlgorithm;
import org.hyperledger.fabric.protos.common.Configuration.OrdererAddresses;
import org.hyperledger.fabric.protos.common.MspPrincipal.MSPPrincipal;
import org.hyperledger.fabric.protos.common.MspPrincipal.MSPRole;
import org.hyperledger.fabric.protos.common.Policies.ImplicitMetaPolicy;
import org.hyperledger.fabric.protos.common.Policies.Policy;
import org.hyperledger.fabric.protos.common.Policies.SignaturePolicy;
import org.hyperledger.fabric.protos.common.Policies.SignaturePolicyEnvelope;
import org.hyperledger.fabric.protos.msp.Identities.SerializedIdentity;
import org.hyperledger.fabric.protos.msp.MspConfig.FabricCryptoConfig;
import org.hyperledger.fabric.protos.msp.MspConfig.FabricMSPConfig;
import org.hyperledger.fabric.protos.msp.MspConfig.MSPConfig;
import org.hyperledger.fabric.protos.orderer.Ab.SeekInfo;
import org.hyperledger.fabric.protos.orderer.Ab.SeekPosition;
import org.hyperledger.fabric.protos.orderer.Configuration.BatchSize;
import org.hyperledger.fabric.protos.orderer.Configuration.BatchTimeout;
import org.hyperledger.fabric.protos.orderer.Configuration.ChannelRestrictions;
import org.hyperledger.fabric.protos.orderer.Configuration.ConsensusType;

public class FabricStandIn {

	static final SecureRandom RANDOM = new SecureRandom();
	static final String CONSORTIUM = "SampleConsortium";

	/** A signing identity: MSP id, private key and the certificate its org's CA issued. */
	static final class Id {
		final String msp;
		final PrivateKey key;
		final X509Certificate cert;

		Id(String msp, PrivateKey key, X509Certificate cert) {
			this.msp = msp;
			this.key = key;
			this.cert = cert;
		}

		ByteString serialized() {
			return SerializedIdentity.newBuilder().setMspid(msp).setIdBytes(ByteString.copyFromUtf8(pem(cert))).build().toByteString();
		}

		byte[] sign(byte[] data) {
			try {
				Signature s = Signature.getInstance("SHA256withECDSA");
				s.initSign(key);
				s.update(data);
				return s.sign();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** An org of the settings: its CA, its admin and its nodes (peers, or the orderers). */
	static final class Org {
		final String msp, domain;
		final boolean orderer;
		final Map<String, Integer> nodes = new LinkedHashMap<>(); // node name -> port
		final Map<String, Id> ids = new HashMap<>();
		KeyPair caKey;
		X509Certificate ca;
		Id admin;

		Org(String msp, String domain, boolean orderer) {
			this.msp = msp;
			this.domain = domain;
			this.orderer = orderer;
		}
	}

	final List<Org> orgs = new ArrayList<>();
	final Org ordererOrg;

	FabricStandIn(Properties s) {
		ordererOrg = new Org(s.getProperty("orderer.mspid", "OrdererMSP"), s.getProperty("orderer.domain", "example.com"), true);
		for (String name : list(s.getProperty("network.orgs"))) {
			Org o = new Org(s.getProperty("org." + name + ".mspid"), s.getProperty("org." + name + ".domain"), false);
			for (String p : list(s.getProperty("org." + name + ".peers"))) {
				o.nodes.put(p.split("@")[0], port(p));
			}
			for (String p : list(s.getProperty("org." + name + ".orderers"))) {
				ordererOrg.nodes.putIfAbsent(p.split("@")[0], port(p));
			}
			orgs.add(o);
		}
	}

	public static void main(String[] args) throws Exception {
		Properties s = settings(args);
		FabricStandIn net = new FabricStandIn(s);
		net.writeCrypto(Paths.get(s.getProperty("path.crypto")));
		for (String ch : list(s.getProperty("network.channels"))) {
			net.writeChannelTx(Paths.get(s.getProperty("path.artifacts"), "channel"), ch);
		}
		OrdererNode orderer = new OrdererNode(net, net.ordererOrg.ids.values().iterator().next());
		List<Server> servers = new ArrayList<>();
		for (int port : new LinkedHashSet<>(net.ordererOrg.nodes.values())) {
			servers.add(serve(port, orderer));
		}
		for (Org o : net.orgs) {
			for (Map.Entry<String, Integer> p : o.nodes.entrySet()) {
				PeerNode peer = new PeerNode(p.getKey(), o.ids.get(p.getKey()), orderer);
				servers.add(serve(p.getValue(), peer.endorser(), peer.deliver()));
			}
		}
		CaServer.start(s);
		Configtxlator.start("127.0.0.1", 7059);
		System.out.println("Fabric stand-in ready: orderer " + net.ordererOrg.nodes + ", peers of " + net.orgs.size() + " orgs");
		servers.get(0).awaitTermination();
	}

	/** config.properties from the path given or the classpath; a system property overrides a key. */
	static Properties settings(String[] args) throws IOException {
		Properties p = new Properties();
		try (InputStream in = args.length > 0 ? new FileInputStream(args[0])
				: FabricStandIn.class.getClassLoader().getResourceAsStream("config.properties")) {
			if (in == null) {
				throw new FileNotFoundException("config.properties not on the classpath");
			}
			p.load(in);
		}
		for (String k : System.getProperties().stringPropertyNames()) {
			if (p.containsKey(k)) {
				p.setProperty(k, System.getProperty(k));
			}
		}
		return p;
	}

	static Server serve(int port, BindableService... services) throws IOException {
		NettyServerBuilder b = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
				.maxInboundMessageSize(100 << 20).permitKeepAliveTime(1, TimeUnit.MINUTES).permitKeepAliveWithoutCalls(true);
		for (BindableService s : services) {
			b.addService(s);
		}
		return b.build().start();
	}

	// ---- crypto material (the cryptogen layout) ----

	void writeCrypto(Path root) throws Exception {
		if (Files.exists(root)) {
			try (Stream<Path> all = Files.walk(root)) {
				for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			}
		}
		List<Org> all = new ArrayList<>(orgs);
		all.add(ordererOrg);
		for (Org o : all) {
			Path base = root.resolve(o.orderer ? "ordererOrganizations" : "peerOrganizations").resolve(o.domain);
			String caFile = "ca." + o.domain + "-cert.pem";
			o.caKey = ecKey();
			o.ca = cert("ca." + o.domain, o.domain, o.caKey.getPublic(), o.caKey.getPrivate(), null);
			write(base.resolve("ca/priv_sk"), pem("PRIVATE KEY", o.caKey.getPrivate().getEncoded()));
			write(base.resolve("ca/" + caFile), pem(o.ca));
			write(base.resolve("msp/cacerts/" + caFile), pem(o.ca));
			o.admin = issue(o, "Admin@" + o.domain, base.resolve("users/Admin@" + o.domain));
			write(base.resolve("msp/admincerts/Admin@" + o.domain + "-cert.pem"), pem(o.admin.cert));
			for (String node : o.nodes.keySet()) {
				o.ids.put(node, issue(o, node, base.resolve((o.orderer ? "orderers/" : "peers/") + node)));
			}
		}
	}

	/** A key and certificate issued by the org's CA, written as an MSP folder under dir. */
	private static Id issue(Org o, String cn, Path dir) throws Exception {
		// Each identity folder gets only keystore, signcerts and cacerts in this stub; cryptogen
		// also writes admincerts, tlscacerts and a tls folder with a TLS key pair, and a tlsca
		// folder for every org, none of which is made here.
		KeyPair kp = ecKey();
		X509Certificate c = cert(cn, o.domain, kp.getPublic(), o.caKey.getPrivate(), o.ca);
		write(dir.resolve("msp/keystore/priv_sk"), pem("PRIVATE KEY", kp.getPrivate().getEncoded()));
		write(dir.resolve("msp/signcerts/" + cn + "-cert.pem"), pem(c));
		write(dir.resolve("msp/cacerts/ca." + o.domain + "-cert.pem"), pem(o.ca));
		return new Id(o.msp, kp.getPrivate(), c);
	}

	static KeyPair ecKey() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
		return g.generateKeyPair();
	}

	/** An X.509 certificate; a null issuer makes a self-signed CA certificate. */
	static X509Certificate cert(String cn, String org, PublicKey pub, PrivateKey signer, X509Certificate issuer) throws Exception {
		X500Name subject = new X500Name("C=US,ST=California,L=San Francisco,O=" + org + ",CN=" + cn);
		X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, new BigInteger(64, RANDOM),
				new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L), subject, pub);
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(issuer == null
				? KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
		b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(pub));
		if (issuer != null) {
			b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuer));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
	}

	static String pem(X509Certificate c) {
		try {
			return pem("CERTIFICATE", c.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	static void write(Path p, String text) throws IOException {
		write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	static void write(Path p, byte[] data) throws IOException {
		Files.createDirectories(p.getParent());
		Files.write(p, data);
	}

	// ---- channel configuration (the configtxgen part) ----

	/** The channel creation transaction: a CONFIG_UPDATE naming the consortium and the application orgs. */
	void writeChannelTx(Path dir, String channel) throws IOException {
		ConfigGroup.Builder apps = ConfigGroup.newBuilder();
		for (Org o : orgs) {
			apps.putGroups(o.msp, ConfigGroup.getDefaultInstance());
		}
		ConfigGroup read = apps.build();
		ConfigGroup write = group().putAllGroups(read.getGroupsMap()).setVersion(1)
				.putValues("Capabilities", value(capabilities("V1_3"))).build();
		ConfigUpdate cu = ConfigUpdate.newBuilder().setChannelId(channel)
				.setReadSet(ConfigGroup.newBuilder().putGroups("Application", read).putValues("Consortium", ConfigValue.getDefaultInstance()))
				.setWriteSet(ConfigGroup.newBuilder().putGroups("Application", write)
						.putValues("Consortium", value(Consortium.newBuilder().setName(CONSORTIUM).build())))
				.build();
		ChannelHeader ch = ChannelHeader.newBuilder().setType(HeaderType.CONFIG_UPDATE_VALUE).setVersion(1).setChannelId(channel).setTimestamp(now()).build();
		Payload p = Payload.newBuilder().setHeader(Header.newBuilder().setChannelHeader(ch.toByteString()))
				.setData(ConfigUpdateEnvelope.newBuilder().setConfigUpdate(cu.toByteString()).build().toByteString()).build();
		write(dir.resolve(channel + ".tx"), Envelope.newBuilder().setPayload(p.toByteString()).build().toByteArray());
	}

	/**
	 * The first config of a new channel: the template (the orderer org and the application orgs the
	 * update names) with the creation update applied, so sending it again changes nothing.
	 */
	Config genesis(ConfigUpdate cu) {
		Set<String> named = cu.getWriteSet().getGroupsOrDefault("Application", ConfigGroup.getDefaultInstance()).getGroupsMap().keySet();
		ConfigGroup.Builder app = group().putValues("Capabilities", value(capabilities("V1_3")));
		for (Org o : orgs) {
			if (named.isEmpty() || named.contains(o.msp)) {
				app.putGroups(o.msp, orgGroup(o));
			}
		}
		ConfigGroup.Builder orderer = group()
				.putValues("ConsensusType", value(ConsensusType.newBuilder().setType("solo").build()))
				.putValues("BatchSize", value(BatchSize.newBuilder().setMaxMessageCount(10).setAbsoluteMaxBytes(99 << 20).setPreferredMaxBytes(512 << 10).build()))
				.putValues("BatchTimeout", value(BatchTimeout.newBuilder().setTimeout("2s").build()))
				.putValues("ChannelRestrictions", value(ChannelRestrictions.getDefaultInstance()))
				.putValues("Capabilities", value(capabilities("V1_1")))
				.putPolicies("BlockValidation", implicit("Writers", ImplicitMetaPolicy.Rule.ANY))
				.putGroups(ordererOrg.msp, orgGroup(ordererOrg));
		OrdererAddresses.Builder addresses = OrdererAddresses.newBuilder();
		for (int port : new LinkedHashSet<>(ordererOrg.nodes.values())) {
			addresses.addAddresses("127.0.0.1:" + port);
		}
		ConfigGroup channel = group()
				.putValues("HashingAlgorithm", value(HashingAlgorithm.newBuilder().setName("SHA256").build()))
				.putValues("BlockDataHashingStructure", value(BlockDataHashingStructure.newBuilder().setWidth(0xffffffff).build()))
				.putValues("OrdererAddresses", value(addresses.build()))
				.putValues("Consortium", value(Consortium.newBuilder().setName(CONSORTIUM).build()))
				.putValues("Capabilities", value(capabilities("V1_3")))
				.putGroups("Orderer", orderer.build()).putGroups("Application", app.build()).build();
		return Config.newBuilder().setChannelGroup(OrdererNode.merge(channel, cu.getWriteSet())).build();
	}

	/** An org's group: its MSP (root and admin certificates) and member/admin signature policies. */
	private static ConfigGroup orgGroup(Org o) {
		FabricMSPConfig msp = FabricMSPConfig.newBuilder().setName(o.msp)
				.addRootCerts(ByteString.copyFromUtf8(pem(o.ca))).addAdmins(ByteString.copyFromUtf8(pem(o.admin.cert)))
				.setCryptoConfig(FabricCryptoConfig.newBuilder().setSignatureHashFamily("SHA2").setIdentityIdentifierHashFunction("SHA256"))
				.build();
		return ConfigGroup.newBuilder().setModPolicy("Admins")
				.putValues("MSP", value(MSPConfig.newBuilder().setType(0).setConfig(msp.toByteString()).build()))
				.putPolicies("Readers", signedBy(o.msp, MSPRole.MSPRoleType.MEMBER))
				.putPolicies("Writers", signedBy(o.msp, MSPRole.MSPRoleType.MEMBER))
				.putPolicies("Admins", signedBy(o.msp, MSPRole.MSPRoleType.ADMIN)).build();
	}

	private static ConfigGroup.Builder group() {
		return ConfigGroup.newBuilder().setModPolicy("Admins")
				.putPolicies("Readers", implicit("Readers", ImplicitMetaPolicy.Rule.ANY))
				.putPolicies("Writers", implicit("Writers", ImplicitMetaPolicy.Rule.ANY))
				.putPolicies("Admins", implicit("Admins", ImplicitMetaPolicy.Rule.MAJORITY));
	}

	static ConfigValue value(Message m) {
		return ConfigValue.newBuilder().setModPolicy("Admins").setValue(m.toByteString()).build();
	}

	private static Capabilities capabilities(String name) {
		return Capabilities.newBuilder().putCapabilities(name, Capability.getDefaultInstance()).build();
	}

	private static ConfigPolicy implicit(String sub, ImplicitMetaPolicy.Rule rule) {
		return policy(Policy.PolicyType.IMPLICIT_META, ImplicitMetaPolicy.newBuilder().setSubPolicy(sub).setRule(rule).build());
	}

	private static ConfigPolicy signedBy(String msp, MSPRole.MSPRoleType role) {
		MSPPrincipal who = MSPPrincipal.newBuilder().setPrincipalClassification(MSPPrincipal.Classification.ROLE)
				.setPrincipal(MSPRole.newBuilder().setMspIdentifier(msp).setRole(role).build().toByteString()).build();
		SignaturePolicy one = SignaturePolicy.newBuilder().setNOutOf(SignaturePolicy.NOutOf.newBuilder().setN(1)
				.addRules(SignaturePolicy.newBuilder().setSignedBy(0))).build();
		return policy(Policy.PolicyType.SIGNATURE, SignaturePolicyEnvelope.newBuilder().setRule(one).addIdentities(who).build());
	}

	private static ConfigPolicy policy(Policy.PolicyType type, Message m) {
		return ConfigPolicy.newBuilder().setModPolicy("Admins")
				.setPolicy(Policy.newBuilder().setType(type.getNumber()).setValue(m.toByteString())).build();
	}

	// ---- shared protocol helpers ----

	/** A payload with a fresh signature header of id; the tx id is the hash of nonce and creator. */
	static Payload payload(Id id, HeaderType type, String channel, ByteString data) {
		SignatureHeader sh = signatureHeader(id);
		String txId = hex(sha256(sh.getNonce().concat(sh.getCreator()).toByteArray()));
		ChannelHeader ch = ChannelHeader.newBuilder().setType(type.getNumber()).setVersion(1).setChannelId(channel)
				.setTxId(txId).setTimestamp(now()).build();
		return Payload.newBuilder().setHeader(Header.newBuilder().setChannelHeader(ch.toByteString())
				.setSignatureHeader(sh.toByteString())).setData(data).build();
	}

	static SignatureHeader signatureHeader(Id id) {
		byte[] nonce = new byte[24];
		RANDOM.nextBytes(nonce);
		return SignatureHeader.newBuilder().setCreator(id.serialized()).setNonce(ByteString.copyFrom(nonce)).build();
	}

	static Envelope envelope(Id id, Payload p) {
		return Envelope.newBuilder().setPayload(p.toByteString()).setSignature(ByteString.copyFrom(id.sign(p.toByteArray()))).build();
	}

	static ChannelHeader channelHeader(Envelope env) throws IOException {
		return ChannelHeader.parseFrom(Payload.parseFrom(env.getPayload()).getHeader().getChannelHeader());
	}

	/** The block hash: SHA-256 of the DER sequence (number, previous hash, data hash). */
	static ByteString hash(BlockHeader h) {
		try {
			return ByteString.copyFrom(sha256(new DERSequence(new ASN1Encodable[] {new ASN1Integer(h.getNumber()),
					new DEROctetString(h.getPreviousHash().toByteArray()), new DEROctetString(h.getDataHash().toByteArray())}).getEncoded()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static Timestamp now() {
		long ms = System.currentTimeMillis();
		return Timestamp.newBuilder().setSeconds(ms / 1000).setNanos((int) (ms % 1000) * 1_000_000).build();
	}

	static List<String> list(String csv) {
		List<String> r = new ArrayList<>();
		for (String s : (csv == null ? "" : csv).split(",")) {
			if (!s.trim().isEmpty()) {
				r.add(s.trim());
			}
		}
		return r;
	}

	private static int port(String nameAtLocation) {
		return URI.create(nameAtLocation.substring(nameAtLocation.indexOf('@') + 1)).getPort();
	}

	/** Where a Deliver stream sends: a block, or the closing status. */
	interface Out {
		void block(Block b);

		void done(Status s);
	}

	/** A request stream that hands each envelope to handler; the client's half-close ends nothing. */
	static StreamObserver<Envelope> requests(Consumer<Envelope> handler) {
		return new StreamObserver<Envelope>() {
			public void onNext(Envelope env) {
				handler.accept(env);
			}

			public void onError(Throwable t) {
			}

			// The call stays open after the client's half-close in this stub, and errors are
			// dropped; Fabric's Broadcast and Deliver handlers return on end of stream, which
			// completes the call.
			public void onCompleted() {
			}
		};
	}

	/**
	 * Serves one Deliver request on its own thread: the blocks from the SeekInfo start to its stop,
	 * waiting for blocks not cut yet (BLOCK_UNTIL_READY), then SUCCESS; NOT_FOUND for a channel
	 * without a ledger here (the SDK's peer event client then retries).
	 */
	static void deliver(Envelope env, Function<String, Ledger> ledgers, StreamObserver<?> out, Out to) {
		ServerCallStreamObserver<?> call = (ServerCallStreamObserver<?>) out;
		Thread t = new Thread(() -> {
			try {
				// No signature or channel Readers policy is checked in this stub; Fabric's Deliver
				// service answers a request that fails them with FORBIDDEN.
				Payload p = Payload.parseFrom(env.getPayload());
				String channel = ChannelHeader.parseFrom(p.getHeader().getChannelHeader()).getChannelId();
				SeekInfo seek = SeekInfo.parseFrom(p.getData());
				Ledger l = ledgers.apply(channel);
				if (l == null) {
					to.done(Status.NOT_FOUND);
					return;
				}
				long start = position(seek.getStart(), l), stop = position(seek.getStop(), l);
				if (stop < start) {
					to.done(Status.BAD_REQUEST);
					return;
				}
				for (long n = start; n <= stop; n++) {
					if (seek.getBehavior() == SeekInfo.SeekBehavior.FAIL_IF_NOT_READY && n >= l.height()) {
						to.done(Status.NOT_FOUND);
						return;
					}
					Block b = l.await(n, call::isCancelled);
					if (b == null) {
						return;
					}
					to.block(b);
				}
				to.done(Status.SUCCESS);
			} catch (Exception e) {
				if (!call.isCancelled()) {
					to.done(Status.BAD_REQUEST);
				}
			}
		}, "deliver");
		t.setDaemon(true);
		t.start();
	}

	private static long position(SeekPosition p, Ledger l) {
		switch (p.getTypeCase()) {
		case OLDEST:
			return 0;
		case SPECIFIED:
			return p.getSpecified().getNumber();
		default:
			return l.height() - 1;
		}
	}
}
