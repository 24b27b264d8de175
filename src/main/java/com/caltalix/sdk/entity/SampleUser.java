/*
 * A Fabric User whose whole state is stored in a SampleStore as hex text of its serialized form.
 * The constructor looks up the key built from name and org: if a value exists, it copies the
 * stored fields back into this object; if not, it stores this new user at once. After that,
 * setMspId, setEnrollment and setEnrollmentSecret each rewrite the stored value in full. Roles,
 * account and affiliation are only ever loaded from the stored copy, since no setter for them
 * exists here.
 */
package com.caltalix.sdk.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;
import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.User;

/**
 * A user of the network, kept in the SampleStore under "user.<name><org>" the way SampleNetwork
 * keeps itself (hex of the serialized object). Each setter that changes the user saves it.
 */
public class SampleUser implements User, Serializable {
	/**
	 * A fixed version id lets stored hex still deserialize after this class is recompiled, as long
	 * as its fields stay compatible.
	 */
	private static final long serialVersionUID = 8077132186383604355L;

	private String name;
	private Set<String> roles;
	private String account;
	private String affiliation;
	private String organization;
	private String enrollmentSecret;
	private String mspId;
	/**
	 * The Enrollment is serialized with the user, so its own class must be Serializable for
	 * saveState to work.
	 */
	private Enrollment enrollment;

	/**
	 * Transient, so the store itself is never written into the saved bytes; it must be passed in
	 * again through the constructor.
	 */
	private transient SampleStore keyValStore;
	private String keyValStoreName;

	/**
	 * The store must be non-null, since it is read before anything else; name and org must be set
	 * first because they form the key.
	 */
	public SampleUser(String name, String org, SampleStore fs) {
		this.name = name;
		this.organization = org;
		this.keyValStore = fs;
		// For example, name "admin" and org "Org1" give the key "user.adminOrg1".
		this.keyValStoreName = toKeyValStoreName(name, org);
		String memberStr = keyValStore.getValue(keyValStoreName);
		// A missing or empty value means a new user, which is saved at once with only name, org
		// and key set.
		if (memberStr == null || memberStr.equals("")) {
			saveState();
		} else {
			restoreState(memberStr);
		}
	}

	public static String toKeyValStoreName(String name, String org) {
		return "user." + name + org;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Set<String> getRoles() {
		return roles;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getAffiliation() {
		return affiliation;
	}

	@Override
	public Enrollment getEnrollment() {
		return enrollment;
	}

	@Override
	public String getMspId() {
		return mspId;
	}

	/**
	 * Each setter writes the whole object again, so setting three fields means three writes to the
	 * store.
	 */
	public void setMspId(String mspId) {
		this.mspId = mspId;
		saveState();
	}

	public void setEnrollment(Enrollment enrollment) {
		this.enrollment = enrollment;
		saveState();
	}

	public boolean isEnrolled() {
		return enrollment != null;
	}

	public String getEnrollmentSecret() {
		return enrollmentSecret;
	}

	public void setEnrollmentSecret(String enrollmentSecret) {
		this.enrollmentSecret = enrollmentSecret;
		saveState();
	}

	/**
	 * A user counts as registered once it has a non-empty enrollment secret, and as enrolled once
	 * it has an enrollment.
	 */
	public boolean isRegistered() {
		return enrollmentSecret != null && !enrollmentSecret.equals("");
	}

	/**
	 * Serializes this object without its transient store, hex-encodes the bytes and stores them
	 * under the user's key. An IOException is printed but not thrown, so the caller cannot tell
	 * that the save failed.
	 */
	public void saveState() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			oos.flush();
			keyValStore.setValue(keyValStoreName, Hex.toHexString(bos.toByteArray()));
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies only the loaded fields. Name, organization and the store key stay as the constructor
	 * set them, and a decode or class error becomes a RuntimeException naming the user.
	 */
	private void restoreState(String memberStr) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Hex.decode(memberStr)));
			SampleUser state = (SampleUser) ois.readObject();
			roles = state.roles;
			account = state.account;
			affiliation = state.affiliation;
			enrollmentSecret = state.enrollmentSecret;
			mspId = state.mspId;
			enrollment = state.enrollment;
		} catch (Exception e) {
			throw new RuntimeException(String.format("Could not restore state of member %s", name), e);
		}
	}
}
