package com.caltalix.model.FileInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The record of one file kept in IPFS: fileId is the key it is looked up by, fileHash its IPFS hash.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {
	private String fileId;
	private String fileHash;
	private String uploadTime;
	private String dataType;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
