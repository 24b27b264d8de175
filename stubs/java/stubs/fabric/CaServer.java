// Stand-in for the Fabric CA server (one per org, HTTP): the cainfo, enroll and register calls that
// fabric-sdk-java 1.4.16's HFCAClient makes. Enroll checks the name and secret and signs the CSR's key
// with the org's CA (the key and certificate the Fabric stand-in wrote); register checks the
// registrar's token and returns a secret. State is in memory.
package stubs.fabric;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CaServer {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final String name;
	private final PrivateKey caKey;
	private final X509Certificate caCert;
	private final String caChain; // base64 of the CA certificate PEM
	private final String adminName;
	private final Map<String, String> secrets = new ConcurrentHashMap<>(); // enrollment id -> secret

	// Starts one CA per org of network.orgs on the host:port of org.<Org>.ca
	public static void start(Properties settings) throws Exception {
		String crypto = get(settings, "path.crypto", "runtime/crypto-config");
		String admin = get(settings, "ca.adminName", "admin");
		for (String org : get(settings, "network.orgs", "").split(",")) {
			org = org.trim();
			String location = get(settings, "org." + org + ".ca", "");
			if (org.isEmpty() || location.isEmpty())
				continue;
			String domain = get(settings, "org." + org + ".domain", "");
			Path dir = Paths.get(crypto, "peerOrganizations", domain, "ca");
			CaServer ca = new CaServer("ca." + domain, dir.resolve("priv_sk"),
					dir.resolve("ca." + domain + "-cert.pem"), admin);
			URI uri = URI.create(location);
			HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
			server.createContext("/api/v1/", ca::handle);
			server.start();
		}
	}

	private static String get(Properties settings, String key, String def) {
		return System.getProperty(key, settings.getProperty(key, def)).trim();
	}

	private CaServer(String name, Path keyFile, Path certFile, String adminName) throws Exception {
		this.name = name;
		this.adminName = adminName;
		try (PEMParser parser = new PEMParser(new FileReader(keyFile.toFile()))) {
			caKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
		}
		try (InputStream in = Files.newInputStream(certFile)) {
			caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		caChain = b64(pem("CERTIFICATE", caCert.getEncoded()));
		// The bootstrap admin always gets the secret adminpw here, and every identity lives only
		// in this map, so registrations are lost when the process ends. A Fabric CA server takes
		// its bootstrap identity from its own settings and keeps identities in its database.
		secrets.put(adminName, "adminpw");
	}

	private void handle(HttpExchange ex) {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			try {
				JsonObjectBuilder result;
				// Only cainfo, enroll and register are served, and any other path, such as
				// reenroll or revoke, gets a 404 here, whereas a Fabric CA server handles those
				// too.
				if (path.equals("/api/v1/cainfo"))
					result = info().add("Version", "1.4.9");
				else if (path.equals("/api/v1/enroll"))
					result = enroll(ex, body);
				else if (path.equals("/api/v1/register"))
					result = register(ex, body);
				else
					throw new CaError(404, 0, "Not found: " + path);
				reply(ex, 200, Json.createObjectBuilder().add("success", true).add("result", result)
						.add("errors", Json.createArrayBuilder()).add("messages", Json.createArrayBuilder()).build());
			} catch (Exception e) {
				CaError err = e instanceof CaError ? (CaError) e : new CaError(500, 0, String.valueOf(e));
				reply(ex, err.status, Json.createObjectBuilder().add("success", false).addNull("result")
						.add("errors", Json.createArrayBuilder().add(Json.createObjectBuilder()
								.add("code", err.code).add("message", err.getMessage())))
						.add("messages", Json.createArrayBuilder()).build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JsonObjectBuilder info() {
		return Json.createObjectBuilder().add("CAName", name).add("CAChain", caChain);
	}

	// Basic auth with the enrollment id and secret; the body's certificate_request is a PKCS#10 PEM
	private JsonObjectBuilder enroll(HttpExchange ex, byte[] body) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			throw new CaError(401, 20, "Authentication failure");
		String[] idSecret = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8)
				.split(":", 2);
		String id = idSecret[0];
		if (idSecret.length < 2 || !idSecret[1].equals(secrets.get(id)))
			throw new CaError(401, 20, "Authentication failure");
		String csrPem = json(body).getString("certificate_request");
		PKCS10CertificationRequest csr;
		try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
			csr = (PKCS10CertificationRequest) parser.readObject();
		}
		if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(csr.getSubjectPublicKeyInfo())))
			throw new CaError(400, 0, "Invalid certificate request");
		PublicKey key = new JcaPKCS10CertificationRequest(csr).setProvider(BC).getPublicKey();
		long now = System.currentTimeMillis();
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		// The subject holds only OU=client and the id. A Fabric CA certificate also carries the
		// identity's affiliation as OU values and its attributes in an extension, and neither is
		// written here.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
				new JcaX509CertificateHolder(caCert).getSubject(), new BigInteger(128, RANDOM).add(BigInteger.ONE),
				new Date(now - 300_000L), new Date(now + 365L * 86_400_000L), new X500Name("OU=client,CN=" + id), key)
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
				.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key))
				.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey)));
		return Json.createObjectBuilder().add("Cert", b64(pem("CERTIFICATE", cert.getEncoded())))
				.add("ServerInfo", info());
	}

	// Token: b64(cert PEM) "." b64(signature over METHOD.b64(path?query).b64(body).b64(cert PEM))
	private JsonObjectBuilder register(HttpExchange ex, byte[] body) throws Exception {
		String token = ex.getRequestHeaders().getFirst("Authorization");
		String[] parts = token == null ? new String[0] : token.split("\\.");
		if (parts.length != 2)
			throw new CaError(401, 20, "Authorization failure");
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(parts[0])));
			cert.verify(caCert.getPublicKey()); // issued by this CA
			cert.checkValidity();
			URI uri = ex.getRequestURI();
			String file = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
			String signed = ex.getRequestMethod() + "." + b64(file) + "." + Base64.getEncoder().encodeToString(body)
					+ "." + parts[0];
			Signature sig = Signature.getInstance("SHA256withECDSA");
			sig.initVerify(cert.getPublicKey());
			sig.update(signed.getBytes(StandardCharsets.UTF_8));
			if (!sig.verify(Base64.getDecoder().decode(parts[1])))
				throw new IllegalArgumentException("bad signature");
		} catch (Exception e) {
			throw new CaError(401, 20, "Authorization failure: " + e.getMessage());
		}
		String registrar = new JcaX509CertificateHolder(cert).getSubject().getRDNs(BCStyle.CN)[0]
				.getFirst().getValue().toString();
		// A registrar is recognized only by its CN matching ca.adminName. A Fabric CA server
		// instead checks the caller's hf.Registrar.Roles attribute.
		if (!registrar.equals(adminName))
			throw new CaError(401, 71, "Identity '" + registrar + "' is not a registrar");
		JsonObject req = json(body);
		String id = req.getString("id", "");
		if (id.isEmpty())
			throw new CaError(400, 0, "Missing id");
		String secret = req.getString("secret", Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36));
		if (secrets.putIfAbsent(id, secret) != null)
			throw new CaError(403, 74, "Identity '" + id + "' is already registered");
		return Json.createObjectBuilder().add("secret", secret);
	}

	private static JsonObject json(byte[] body) {
		return Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readObject();
	}

	private static void reply(HttpExchange ex, int status, JsonObject obj) throws Exception {
		byte[] out = obj.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
	}

	private static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static class CaError extends Exception {
		final int status, code;

		CaError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}
}
