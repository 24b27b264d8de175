// Stands in for io.ipfs.api.IPFS of the IPFS Java client (java-ipfs-http-client): the calls that
// IPFSServices makes, each a POST to the node's HTTP API under /api/v0 (add as a multipart upload).
package io.ipfs.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.ipfs.multiaddr.MultiAddress;
import io.ipfs.multihash.Multihash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

public class IPFS {
	private static final ObjectMapper JSON = new ObjectMapper();
	private final MultiAddress address;
	public final Refs refs = new Refs();

	/** Does not contact the node: an unreachable node shows as an IOException of the first call. */
	public IPFS(MultiAddress address) {
		this.address = address;
	}

	public String version() throws IOException {
		return JSON.readTree(call("version", null)).path("Version").asText();
	}

	public List<MerkleNode> add(NamedStreamable file) throws IOException {
		List<MerkleNode> nodes = new ArrayList<>();
		for (JsonNode entry : lines(call("add", file)))
			nodes.add(new MerkleNode(toMultihash(entry.path("Hash").asText())));
		return nodes;
	}

	public byte[] cat(Multihash hash) throws IOException {
		return call("cat?arg=" + hash.toBase58(), null);
	}

	public class Refs {
		/** Every block held by the node. */
		public List<Multihash> local() throws IOException {
			List<Multihash> hashes = new ArrayList<>();
			for (JsonNode ref : lines(call("refs/local", null))) {
				if (!ref.path("Err").asText().isEmpty())
					throw new IOException(ref.get("Err").asText());
				hashes.add(toMultihash(ref.path("Ref").asText()));
			}
			return hashes;
		}
	}

	private byte[] call(String path, NamedStreamable upload) throws IOException {
		if (address.getHost().isEmpty() || address.getTCPPort() < 0)
			throw new ConnectException("No IPFS node address");
		HttpURLConnection c = (HttpURLConnection) new URL("http", address.getHost(), address.getTCPPort(),
				"/api/v0/" + path).openConnection();
		try {
			c.setConnectTimeout(10_000);
			c.setReadTimeout(60_000);
			c.setRequestMethod("POST");
			if (upload != null) {
				String boundary = "ipfs-" + System.nanoTime();
				c.setDoOutput(true);
				c.setChunkedStreamingMode(64 * 1024);
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				try (InputStream in = upload.getInputStream(); OutputStream out = c.getOutputStream()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
							+ URLEncoder.encode(upload.getName(), UTF_8)
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
					in.transferTo(out);
					out.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
				}
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				InputStream err = c.getErrorStream();
				String body = err == null ? "" : new String(err.readAllBytes(), UTF_8);
				throw new IOException("IPFS /api/v0/" + path + " answered " + c.getResponseCode() + ": " + body);
			}
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			c.disconnect();
		}
	}

	/** The node answers add and refs with one JSON object a line. */
	private static List<JsonNode> lines(byte[] body) throws IOException {
		List<JsonNode> nodes = new ArrayList<>();
		for (String line : new String(body, UTF_8).split("\n"))
			if (!line.isBlank())
				nodes.add(JSON.readTree(line));
		return nodes;
	}

	/**
	 * A CIDv0 ("Qm...") is the base58 multihash itself. A CIDv1 as the node writes it is multibase
	 * base32 ('b' prefix) of varint version, varint codec and the multihash.
	 */
	private static Multihash toMultihash(String cid) throws IOException {
		if (cid.startsWith("Qm"))
			return Multihash.fromBase58(cid);
		if (!cid.startsWith("b"))
			throw new IOException("Unsupported CID: " + cid);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char ch : cid.substring(1).toCharArray()) {
			int v = "abcdefghijklmnopqrstuvwxyz234567".indexOf(ch);
			if (v < 0)
				throw new IOException("Invalid base32 CID: " + cid);
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				bytes.write(buffer >> bits);
				buffer &= (1 << bits) - 1;
			}
		}
		byte[] b = bytes.toByteArray();
		int i = 0;
		for (int varint = 0; varint < 2; varint++) // skip version and codec
			while (i < b.length && (b[i++] & 0x80) != 0)
				;
		return new Multihash(Arrays.copyOfRange(b, i, b.length));
	}
}
