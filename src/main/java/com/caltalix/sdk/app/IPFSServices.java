/*
 * Static helpers that talk to an IPFS node at an address given as a two-element array {IPv4 host,
 * TCP port}, formatted as /ip4/host/tcp/port. Each method opens a new IPFS client, logs the node
 * version, performs one operation and catches IOException by logging it. On failure the methods
 * return an empty string, null, a comparison against an empty hash, or an empty list. Hashes go in
 * and out as Base58 strings. main is a manual run that uploads the file named by its first
 * argument to an address from Helper.chooseAvailableIPFSAddress and prints every local ref.
 */
package com.caltalix.sdk.app;

import io.ipfs.api.IPFS;
import io.ipfs.api.MerkleNode;
import io.ipfs.api.NamedStreamable;
import io.ipfs.multiaddr.MultiAddress;
import io.ipfs.multihash.Multihash;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IPFSServices {
	
	private static Logger logger =  Logger.getLogger(IPFSServices.class);
	
	public static String uploadFile(String[] IPFSAddress, File file)
	{
		IPFS ipfs = null;
		String filehash = "";
		
		try {
			// The version call is the first request to the node, so an unreachable address is
			// caught by the IOException handler before any upload.
			ipfs = new IPFS(new MultiAddress("/ip4/"+IPFSAddress[0]+"/tcp/"+IPFSAddress[1])); 
			logger.debug(String.format("ipfs version: %s", ipfs.version()));
			
			List<MerkleNode> addResult = ipfs.add(new NamedStreamable.FileWrapper(file));
			
			// add returns a list of Merkle nodes; for a single wrapped file the first entry is
			// taken as that file's root, whose hash is the returned content address.
			MerkleNode node = addResult.get(0);
			filehash = node.hash.toBase58();
			logger.info(String.format("file hash code: %s", filehash));
		} catch (IOException e) {
			logger.error(String.format("IPFS IOException: %s", e.getMessage()));
		}finally {
			ipfs = null;
		}
		
		return filehash;
	}
	
	public static byte[] downloadFile(String[] IPFSAddress, String filehash)
	{
		IPFS ipfs = null;
		byte[] fileContents = null; 

		try {
			ipfs = new IPFS(new MultiAddress("/ip4/"+IPFSAddress[0]+"/tcp/"+IPFSAddress[1])); 
			logger.debug(String.format("ipfs version: %s", ipfs.version()));

			Multihash filePointer = Multihash.fromBase58(filehash);
			// cat returns the whole content as one byte array held in memory; a malformed Base58
			// string fails in fromBase58 before any request.
			fileContents = ipfs.cat(filePointer);
		} catch (IOException e) {
			logger.error(String.format("IPFS IOException: %s", e.getMessage()));
		}finally {
			ipfs = null;
		}
		
		return fileContents;
	}
	
	/**
	 * The hash is recomputed by adding the file to the node again, so the file is also stored
	 * there, and the Base58 result is compared with the expected value.
	 */
	public static boolean compareFile(String[] IPFSAddress, File file, String filehash)
	{
		IPFS ipfs = null;
		String newFilehash = "";
		
		try {
			ipfs = new IPFS(new MultiAddress("/ip4/"+IPFSAddress[0]+"/tcp/"+IPFSAddress[1])); 
			logger.debug(String.format("ipfs version: %s", ipfs.version()));
			
			List<MerkleNode> addResult = ipfs.add(new NamedStreamable.FileWrapper(file));
			
			MerkleNode node = addResult.get(0);
			newFilehash = node.hash.toBase58();
			logger.info(String.format("new file hash code: %s", newFilehash));
		} catch (IOException e) {
			logger.error(String.format("IPFS IOException: %s", e.getMessage()));
		}finally {
			ipfs = null;
		}
		
		// If the upload failed, newFilehash keeps its initial empty value and is compared as it
		// stands.
		return newFilehash.equals(filehash);
	}
	
	public static List<String> getAllFileHashes(String[] IPFSAddress)
	{
		IPFS ipfs = null;
		List<String> fileHashList = new ArrayList<String>();
		
		try {
			ipfs = new IPFS(new MultiAddress("/ip4/"+IPFSAddress[0]+"/tcp/"+IPFSAddress[1])); 
			logger.debug(String.format("ipfs version: %s", ipfs.version()));
			
			// refs.local lists every block reference the node holds locally, so the result can
			// include internal blocks of files as well as file roots.
			List<Multihash> refs = ipfs.refs.local();
			for(Multihash ref: refs)
			{
				logger.info(String.format("file hash code: %s", ref.toBase58()));
				fileHashList.add(ref.toBase58());
			}
		} catch (IOException e) {
			logger.error(String.format("IPFS IOException: %s", e.getMessage()));
		}finally {
			ipfs = null;
		}
		
		return fileHashList;
	}

	//test the sample
	public static void main(String[] args) {

    	File file = new File(args[0]);
    	IPFS ipfs = null;
    	String filehash = "";
    	List<Multihash> refs = null;
		
		try {
			String[] IPFSAddress = Helper.chooseAvailableIPFSAddress();
			ipfs = new IPFS(new MultiAddress("/ip4/"+IPFSAddress[0]+"/tcp/"+IPFSAddress[1])); 
			logger.debug(String.format("ipfs version: %s", ipfs.version()));
			
		    List<MerkleNode> addResult = ipfs.add(new NamedStreamable.FileWrapper(file)); 
			
		    MerkleNode node = addResult.get(0);
		    filehash = node.hash.toBase58();
		    System.out.println(String.format("file hash code: %s", filehash));
		    refs = ipfs.refs.local();
		    for(Multihash ref: refs)
		    	System.out.println(String.format("file hash code: %s", ref.toBase58()));
		} catch (IOException e) {
		    logger.error(String.format("IPFS IOException: %s", e.getMessage()));
		}finally {
			ipfs = null;
		}
	}
}
