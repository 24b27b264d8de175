/*
 * Backs key-value text storage with SDKDAO, creating a new SDKDAO on each getValue and setValue
 * call. It also caches SampleUser and SampleNetwork objects in static maps shared by every
 * SampleStore instance. The five-argument getMember reads a PEM key and certificate, wraps them in
 * an Enrollment, saves the user state and caches the user. getNetwork caches one SampleNetwork per
 * name, and building one loads or writes its state back through this store. The static block
 * registers BouncyCastle so that the "BC" provider name used for key conversion resolves.
 */
package com.caltalix.sdk.entity;

import com.caltalix.sdk.sql.DAO.SDKDAO;
import com.caltalix.sdk.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.hyperledger.fabric.sdk.Enrollment;

public class SampleStore {
	private static Logger logger = Logger.getLogger(SampleStore.class);

	/**
	 * Opens a new SDKDAO per call. A database error is logged and thrown as a RuntimeException.
	 */
	public String getValue(String name) {
		SDKDAO db = new SDKDAO();
		// The "" default is always replaced by the DAO result, so the caller receives exactly what
		// getStoreByKey returns, null included.
		String value = "";
		try {
			value = db.getStoreByKey(name);
		} catch (Exception e) {
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.DBExceptionMsg,new String[]{e.getMessage()}));
			throw new RuntimeException(e);
		}
		return value;
	}
	
	/**
	 * Insert-or-update: a missing or empty stored value means add, otherwise update. kvStore
	 * already holds the new value before value is reused for the lookup. Errors are logged and
	 * thrown as a RuntimeException.
	 */
	public void setValue(String name, String value) {
		SDKDAO db = new SDKDAO();
		KeyValueStore kvStore = new KeyValueStore();
		kvStore.setStoreKey(name);
		kvStore.setStoreValue(value);
	
		try {
			value = db.getStoreByKey(name);
			if(value == null || value.equals(""))
				db.addStore(kvStore);
			else
				db.updateStore(kvStore);
		} catch (Exception e) {
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.DBExceptionMsg,new String[]{e.getMessage()}));
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Static HashMaps filled only by the five-argument getMember and by getNetwork; entries are
	 * never removed, and access is not synchronized.
	 */
	private static final Map<String, SampleUser> members = new HashMap<>();
	private static final Map<String, SampleNetwork> networks = new HashMap<>();
	
	static {
        // Registers the provider under the name "BC", which getPrivateKeyFromBytes needs for
        // setProvider("BC").
        Security.addProvider(new BouncyCastleProvider());
    }

	/**
	 * On a cache miss this builds a new SampleUser on each call and does not add it to members, so
	 * repeated calls return different instances until the five-argument getMember caches one.
	 */
	public SampleUser getMember(String name, String org) {
		SampleUser sampleUser = members.get(SampleUser.toKeyValStoreName(name, org));
        if (sampleUser != null)
        	return sampleUser;
        
        sampleUser = new SampleUser(name, org, this);
		
		return sampleUser;
	}
	
	public SampleUser getMember(String name, String org, String mspId, File privateKeyFile, File certificateFile) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        try {
        	SampleUser sampleUser = members.get(SampleUser.toKeyValStoreName(name, org));
            if (sampleUser != null)
            	return sampleUser;

        	sampleUser = new SampleUser(name, org, this);
            sampleUser.setMspId(mspId);
            // The certificate file is read whole and kept as UTF-8 text, the form
            // Enrollment.getCert returns.
            String certificate = new String(FileUtils.readFileToByteArray(certificateFile), "UTF-8");

            PrivateKey privateKey = getPrivateKeyFromBytes(FileUtils.readFileToByteArray(privateKeyFile));

            sampleUser.setEnrollment(new SampleStoreEnrollement(privateKey, certificate));

            // The user goes into members only after saveState succeeds; if any earlier step
            // throws, nothing is cached and the next call starts over.
            sampleUser.saveState();
            members.put(SampleUser.toKeyValStoreName(name, org), sampleUser);
            return sampleUser;

        } catch (IOException e) {
        	e.printStackTrace();
            throw e;
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
            throw e;
        } catch (NoSuchProviderException e) {
        	e.printStackTrace();
            throw e;
        } catch (InvalidKeySpecException e) {
        	e.printStackTrace();
            throw e;
        } catch (ClassCastException e) {
        	e.printStackTrace();
            throw e;
        }

	}

    /**
     * Parses only the first PEM object, using the platform default charset. The cast needs an
     * unencrypted PKCS#8 "PRIVATE KEY" block; for example, an "EC PRIVATE KEY" block parses to a
     * PEMKeyPair and throws ClassCastException.
     */
    static PrivateKey getPrivateKeyFromBytes(byte[] data) throws IOException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        final Reader pemReader = new StringReader(new String(data));

        final PrivateKeyInfo pemPair;
        try (PEMParser pemParser = new PEMParser(pemReader)) {
            pemPair = (PrivateKeyInfo) pemParser.readObject();
        }
        PrivateKey privateKey = new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(pemPair);

        return privateKey;
    }

    /**
     * Immutable key and certificate pair that satisfies the Fabric SDK Enrollment interface. It is
     * Serializable so it can pass through Java object serialization together with its PrivateKey.
     */
    final static class SampleStoreEnrollement implements Enrollment, Serializable {
		private static final long serialVersionUID = -2784835212445309006L;
		private final PrivateKey privateKey;
        private final String certificate;

        SampleStoreEnrollement(PrivateKey privateKey, String certificate) {

            this.certificate = certificate;
            this.privateKey = privateKey;
        }

        @Override
        public PrivateKey getKey() {

            return privateKey;
        }

        @Override
        public String getCert() {
            return certificate;
        }

	}

    /**
     * On a cache hit this returns the same instance for that name. On a miss the constructor loads
     * or saves state first, and the network is cached only if the constructor returns without
     * throwing.
     */
    public SampleNetwork getNetwork(String keyValStoreName) {
        SampleNetwork sampleNetwork = networks.get(keyValStoreName);
        if (sampleNetwork != null)
        	return sampleNetwork;
        
        sampleNetwork = new SampleNetwork(keyValStoreName, this);
        networks.put(keyValStoreName, sampleNetwork);
        return sampleNetwork;
    }
}
