// Stands in for io.ipfs.api.NamedStreamable of the IPFS Java client: content with a name, as IPFS.add uploads it.
package io.ipfs.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface NamedStreamable {
	InputStream getInputStream() throws IOException;

	String getName();

	/** A file on disk; a missing file shows as an IOException when add reads it. */
	class FileWrapper implements NamedStreamable {
		private final File source;

		public FileWrapper(File source) {
			this.source = source;
		}

		public InputStream getInputStream() throws IOException {
			return new FileInputStream(source);
		}

		public String getName() {
			return source.getName();
		}
	}
}
