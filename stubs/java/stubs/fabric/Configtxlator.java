/*
 * Stands in for Hyperledger Fabric's configtxlator REST server (port 7059), as UpdateChannelConfig calls it:
 * POST /protolator/decode/common.Config, POST /protolator/encode/common.Config and
 * POST /configtxlator/compute/update-from-configs (multipart parts "original", "updated", "channel").
 */
package stubs.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hyperledger.fabric.protos.common.Configtx.Config;
import org.hyperledger.fabric.protos.common.Configtx.ConfigGroup;
import org.hyperledger.fabric.protos.common.Configtx.ConfigPolicy;
import org.hyperledger.fabric.protos.common.Configtx.ConfigUpdate;
import org.hyperledger.fabric.protos.common.Configtx.ConfigValue;
import org.hyperledger.fabric.protos.common.Configuration.BlockDataHashingStructure;
import org.hyperledger.fabric.protos.common.Configuration.Capabilities;
import org.hyperledger.fabric.protos.common.Configuration.Consortium;
import org.hyperledger.fabric.protos.common.Configuration.HashingAlgorithm;
import org.hyperledger.fabric.protos.common.Configuration.OrdererAddresses;
import org.hyperledger.fabric.protos.common.Policies.ImplicitMetaPolicy;
import org.hyperledger.fabric.protos.common.Policies.Policy;
import org.hyperledger.fabric.protos.common.Policies.SignaturePolicyEnvelope;
import org.hyperledger.fabric.protos.msp.MspConfig.FabricMSPConfig;
import org.hyperledger.fabric.protos.msp.MspConfig.MSPConfig;
import org.hyperledger.fabric.protos.orderer.Configuration.BatchSize;
import org.hyperledger.fabric.protos.orderer.Configuration.BatchTimeout;
import org.hyperledger.fabric.protos.orderer.Configuration.ChannelRestrictions;
import org.hyperledger.fabric.protos.orderer.Configuration.ConsensusType;
import org.hyperledger.fabric.protos.orderer.Configuration.KafkaBrokers;
import org.hyperledger.fabric.protos.peer.Configuration.ACLs;
import org.hyperledger.fabric.protos.peer.Configuration.AnchorPeers;

public class Configtxlator {
	private static final JsonFormat.Printer PRINTER = JsonFormat.printer().preservingProtoFieldNames()
			.includingDefaultValueFields();
	private static final JsonFormat.Parser PARSER = JsonFormat.parser();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	// Message type of a ConfigValue's bytes, by the value's key
	private static final Map<String, Message> VALUES = new HashMap<>();
	static {
		// Only values of these types, MSP and ChannelCreationPolicy are expanded in this stub, and
		// bytes nested inside them, such as the metadata of an etcdraft ConsensusType, stay
		// base64, whereas Fabric's protolator decodes those as well.
		Message[] types = { HashingAlgorithm.getDefaultInstance(), BlockDataHashingStructure.getDefaultInstance(),
				OrdererAddresses.getDefaultInstance(), Consortium.getDefaultInstance(),
				Capabilities.getDefaultInstance(), BatchSize.getDefaultInstance(), BatchTimeout.getDefaultInstance(),
				ConsensusType.getDefaultInstance(), ChannelRestrictions.getDefaultInstance(),
				KafkaBrokers.getDefaultInstance(), AnchorPeers.getDefaultInstance(), ACLs.getDefaultInstance() };
		for (Message m : types) {
			VALUES.put(m.getDescriptorForType().getName(), m);
		}
		VALUES.put("MSP", MSPConfig.getDefaultInstance());
		VALUES.put("ChannelCreationPolicy", Policy.getDefaultInstance());
	}

	interface Handler {
		byte[] handle(HttpExchange ex, byte[] body) throws Exception;
	}

	public static void start(String host, int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
			route(server, "/protolator/decode/common.Config", (ex, body) -> {
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				return decode(Config.parseFrom(body)).getBytes(StandardCharsets.UTF_8);
			});
			route(server, "/protolator/encode/common.Config", (ex, body) -> {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				Charset cs = type != null && type.contains("charset=")
						? Charset.forName(type.substring(type.indexOf("charset=") + 8).split(";")[0].trim())
						: StandardCharsets.UTF_8;
				return encode(new String(body, cs)).toByteArray();
			});
			route(server, "/configtxlator/compute/update-from-configs", (ex, body) -> {
				Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
				for (String name : new String[] { "original", "updated", "channel" }) {
					if (!parts.containsKey(name)) {
						throw new IllegalArgumentException("missing form part " + name);
					}
				}
				ConfigGroup[] d = diff(Config.parseFrom(parts.get("original")).getChannelGroup(),
						Config.parseFrom(parts.get("updated")).getChannelGroup());
				if (d == null) {
					throw new IllegalArgumentException("no differences detected between original and updated config");
				}
				return ConfigUpdate.newBuilder().setChannelId(new String(parts.get("channel"), StandardCharsets.UTF_8))
						.setReadSet(d[0]).setWriteSet(d[1]).build().toByteArray();
			});
			server.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void route(HttpServer server, String path, Handler h) {
		server.createContext(path, ex -> {
			byte[] out;
			int code = 200;
			try {
				if (!"POST".equals(ex.getRequestMethod())) {
					throw new IllegalArgumentException("POST expected");
				}
				out = h.handle(ex, ex.getRequestBody().readAllBytes());
			} catch (Exception e) {
				code = 400;
				out = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			}
			ex.sendResponseHeaders(code, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
	}

	/** Config to JSON (proto field names), with the value bytes of known keys shown as their messages. */
	static String decode(Config config) throws Exception {
		JsonObject json = JsonParser.parseString(PRINTER.print(config)).getAsJsonObject();
		walk(obj(json, "channel_group"), false);
		return GSON.toJson(json);
	}

	/** The JSON of decode (possibly edited) back to a Config. */
	static Config encode(String text) throws Exception {
		JsonObject json = JsonParser.parseString(text).getAsJsonObject();
		walk(obj(json, "channel_group"), true);
		Config.Builder b = Config.newBuilder();
		PARSER.merge(json.toString(), b);
		return b.build();
	}

	private static JsonObject obj(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	/** Turns the known bytes fields of a ConfigGroup's JSON into messages (or back when encoding). */
	private static void walk(JsonObject group, boolean encode) throws Exception {
		for (Map.Entry<String, JsonElement> v : obj(group, "values").entrySet()) {
			convert(v.getValue().getAsJsonObject(), "value", VALUES.get(v.getKey()), encode);
		}
		for (Map.Entry<String, JsonElement> p : obj(group, "policies").entrySet()) {
			JsonObject policy = obj(p.getValue().getAsJsonObject(), "policy");
			convert(policy, "value", inner(Policy.getDefaultInstance(), policy), encode);
		}
		for (Map.Entry<String, JsonElement> g : obj(group, "groups").entrySet()) {
			walk(g.getValue().getAsJsonObject(), encode);
		}
	}

	/** Type of the bytes field (innerField) nested in a decoded message, or null. */
	private static Message inner(Message type, JsonObject o) {
		if (!(type instanceof MSPConfig || type instanceof Policy)) {
			return null;
		}
		int t = o.has("type") ? o.get("type").getAsInt() : 0;
		if (type instanceof MSPConfig) {
			// An MSP config of any type but 0 keeps its config bytes as base64 here, while
			// protolator also expands type 1 (idemix) configs.
			return t == 0 ? FabricMSPConfig.getDefaultInstance() : null;
		}
		return t == 1 ? SignaturePolicyEnvelope.getDefaultInstance()
				: t == 3 ? ImplicitMetaPolicy.getDefaultInstance() : null;
	}

	private static String innerField(Message type) {
		return type instanceof MSPConfig ? "config" : "value";
	}

	private static void convert(JsonObject holder, String field, Message type, boolean encode) throws Exception {
		JsonElement e = holder.get(field);
		if (type == null || e == null) {
			return;
		}
		if (encode) {
			if (e.isJsonObject()) {
				holder.addProperty(field, Base64.getEncoder().encodeToString(toBytes(e.getAsJsonObject(), type).toByteArray()));
			}
			return;
		}
		if (!e.isJsonPrimitive()) {
			return;
		}
		ByteString raw = ByteString.copyFrom(Base64.getDecoder().decode(e.getAsString()));
		JsonObject o;
		try {
			o = JsonParser.parseString(PRINTER.print(type.getParserForType().parseFrom(raw))).getAsJsonObject();
			convert(o, innerField(type), inner(type, o), false);
			if (!toBytes(o.deepCopy(), type).equals(raw)) {
				return; // would not encode back to the same bytes: keep base64
			}
		} catch (Exception ex) {
			// Bytes that do not parse as their type also stay base64 here; Fabric's protolator
			// instead fails the whole decode request.
			return;
		}
		holder.add(field, o);
	}

	private static ByteString toBytes(JsonObject o, Message type) throws Exception {
		convert(o, innerField(type), inner(type, o), true);
		Message.Builder b = type.newBuilderForType();
		PARSER.merge(o.toString(), b);
		return b.build().toByteString();
	}

	/**
	 * Read set and write set of the change from o to u, or null when nothing changed. A changed value or
	 * policy gets its original version + 1 (0 when new); a group whose own members or mod_policy change
	 * gets version + 1 and lists all its members; other groups on the way keep their version.
	 */
	static ConfigGroup[] diff(ConfigGroup o, ConfigGroup u) {
		boolean own = !o.getModPolicy().equals(u.getModPolicy())
				|| !o.getValuesMap().keySet().equals(u.getValuesMap().keySet())
				|| !o.getPoliciesMap().keySet().equals(u.getPoliciesMap().keySet())
				|| !o.getGroupsMap().keySet().equals(u.getGroupsMap().keySet());
		ConfigGroup.Builder r = ConfigGroup.newBuilder().setVersion(o.getVersion());
		ConfigGroup.Builder w = ConfigGroup.newBuilder().setVersion(o.getVersion() + (own ? 1 : 0))
				.setModPolicy(u.getModPolicy());
		boolean changed = own;
		for (Map.Entry<String, ConfigValue> e : u.getValuesMap().entrySet()) {
			ConfigValue ov = o.getValuesMap().get(e.getKey());
			if (ov == null || !ov.getValue().equals(e.getValue().getValue())
					|| !ov.getModPolicy().equals(e.getValue().getModPolicy())) {
				w.putValues(e.getKey(), e.getValue().toBuilder().setVersion(ov == null ? 0 : ov.getVersion() + 1).build());
				changed = true;
			} else if (own) {
				w.putValues(e.getKey(), ov);
			}
		}
		for (Map.Entry<String, ConfigPolicy> e : u.getPoliciesMap().entrySet()) {
			ConfigPolicy op = o.getPoliciesMap().get(e.getKey());
			if (op == null || !op.getPolicy().equals(e.getValue().getPolicy())
					|| !op.getModPolicy().equals(e.getValue().getModPolicy())) {
				w.putPolicies(e.getKey(), e.getValue().toBuilder().setVersion(op == null ? 0 : op.getVersion() + 1).build());
				changed = true;
			} else if (own) {
				w.putPolicies(e.getKey(), op);
			}
		}
		for (Map.Entry<String, ConfigGroup> e : u.getGroupsMap().entrySet()) {
			ConfigGroup og = o.getGroupsMap().get(e.getKey());
			ConfigGroup[] d = og == null ? null : diff(og, e.getValue());
			if (og == null) {
				w.putGroups(e.getKey(), e.getValue());
			} else if (d != null) {
				r.putGroups(e.getKey(), d[0]);
				w.putGroups(e.getKey(), d[1]);
				changed = true;
			} else if (own) {
				w.putGroups(e.getKey(), og);
			}
		}
		return changed ? new ConfigGroup[] { r.build(), w.build() } : null;
	}

	/** Parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (!m.find()) {
			throw new IllegalArgumentException("multipart/form-data with a boundary expected");
		}
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		Map<String, byte[]> parts = new HashMap<>();
		int i = indexOf(data, delim, 0);
		while (i >= 0 && i + delim.length < data.length && data[i + delim.length] != '-') {
			int h = indexOf(data, blank, i + delim.length);
			int next = h < 0 ? -1 : indexOf(data, delim, h + 4);
			if (next < 0) {
				throw new IllegalArgumentException("truncated multipart body");
			}
			Matcher n = name.matcher(new String(data, i + delim.length, h - i - delim.length, StandardCharsets.ISO_8859_1));
			if (n.find()) {
				parts.put(n.group(1), Arrays.copyOfRange(data, h + 4, next));
			}
			i = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
