/*
 * Persists an Apache HttpClient cache on disk. Each response body lives in its own file under the
 * cache directory, and its entry metadata is stored as JSON in a file of the same name in a
 * .entries subdirectory. FileResourceFactory creates the body files, putEntry records an entry in
 * an access-ordered in-memory map, and saveEntry serializes it; at construction, loadCache
 * rebuilds that map by deserializing each paired file. urlToFileMap links each URL to its newest
 * FileResource, so an older resource for the same URL gives up its files and reads through to the
 * newer one. The constructor must assign the map before calling loadCache, because loading fills
 * it.
 */
package bd.dataaccess;

import com.amazonaws.annotation.GuardedBy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.HttpCacheStorage;
import org.apache.http.client.cache.HttpCacheUpdateCallback;
import org.apache.http.client.cache.InputLimit;
import org.apache.http.client.cache.Resource;
import org.apache.http.client.cache.ResourceFactory;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Minimalistic persistent cache
 */
public class HttpCacheStorageImpl implements HttpCacheStorage {

	
	// need a mapping from url to file resource
	final Map<String,FileResource> urlToFileMap = new HashMap<String,FileResource>();

	/**
	 * Reports an IOException on standard error instead of throwing it, so cleanup in finally
	 * blocks cannot replace an exception already in flight.
	 */
	static void closeSilently(Closeable closable) {
	    try {
	    	closable.close();
	    } catch (IOException ignore) {
	    	System.err.println("The ignored has message " + ignore.getMessage());
	    }
	}


	/**
	 * Resource backed by a body file plus its JSON entry file; it deletes both only while it owns
	 * them, and once a newer resource registers the same URL it shares that resource's files
	 * without owning them.
	 */
	private class FileResource implements Resource {
		
		private static final long serialVersionUID = 4132244415919043397L;

		private File file;
		private File entryFile;
	    /**
	     * Cleared by updateTo; after that, dispose and any later updateTo leave the shared files
	     * in place.
	     */
	    private boolean owner = true;
	    private volatile boolean disposed;
	    HttpCacheEntry entry;
	    
	    /**
	     * Set by setUrl; getInputStream uses it to find the resource that replaced this one.
	     */
	    String url;

	    public FileResource(final File file, final File entryFile) {
	    	// Only the body file must exist; the entry file is written later by saveEntry, so it
	    	// may still be missing here.
	    	if (file.exists() == false) {
	    		throw new RuntimeException(new FileNotFoundException(file.toString()));
	    	}
	    	this.file = file;
	        this.entryFile = entryFile;
	        disposed = false;
	    }

	    synchronized File getFile() {
	        return file;
	    }
	    
	    @Override
	    public InputStream getInputStream() throws IOException {
	    	File target = null;
	    	
	    	File myFile;
	    	
	    	// The file reference is read under the lock because updateTo can swap it from another
	    	// thread.
	    	synchronized(this) {
	    		myFile = file;
	    		// Reading after dispose is treated as a programming error, so an Error rather than
	    		// an IOException is thrown.
	    		if (disposed)
	    			throw new Error("Attempting to read disposed resource");
	    		if (file.exists()) {
	    			target = file;
	    		}
	    		if (target != null) {
	    			return new FileInputStream(target);
	    		}
	    	}
	    	// Reached when the file is gone, for instance deleted when a newer resource took over
	    	// the URL; this object's lock is released before the map lock is taken.
	    	FileResource current = null;
	    	
	    	synchronized(urlToFileMap) {
	    		current = urlToFileMap.get(url);
	    	}
	    	
	    	// Delegates only to a different resource, so a resource that is itself the current
	    	// mapping and has lost its file ends in FileNotFoundException instead of calling
	    	// itself again.
	    	if (current != null && current != this) {
	    		return current.getInputStream();
	    	}
   			throw new FileNotFoundException(myFile.toString());
	    }

	    public synchronized long length() {
	        return file.length();
	    }

	    /**
	     * Called by setUrl under the map lock: owned files are deleted first, then this object
	     * points at the newer files without owning them, so its own dispose later leaves them
	     * alone.
	     */
	    synchronized void updateTo(final FileResource newer) {
	    	if (owner) {
	    		file.delete();
	    		entryFile.delete();
	    	}
	    	owner = false;
	    	file = newer.file;
	    	entryFile = newer.entryFile;
	    }

	    /**
	     * A second call returns at once; files are deleted only while this resource still owns
	     * them.
	     */
	    public synchronized void dispose() {
	    	if (disposed)
	    		return;
	        disposed = true;
	        
	        if (owner) {
	        	file.delete();
	        	entryFile.delete();
	        }
	    }
	    
	    /**
	     * Registers this resource as current for url; a previous resource with a different body
	     * file is redirected through updateTo, while re-registering the same file changes nothing
	     * on disk.
	     */
	    void setUrl(String url) {
	    	this.url = url;
	    	synchronized(urlToFileMap) {
                FileResource existing = urlToFileMap.get(url); 
                
                if (existing!=null && !existing.file.equals(this.file)) {
                	existing.updateTo(this);
                }
                
	    	    urlToFileMap.put(url, this);
	    	}
	    	
	    }
	}

	private static class IOUtils {

		/**
		 * Closes the content stream only for a streaming entity; a null or non-streaming entity is
		 * left untouched.
		 */
		static void consume(final HttpEntity entity) throws IOException {
			if (entity == null) {
				return;
			}
			if (entity.isStreaming()) {
				final InputStream instream = entity.getContent();
				if (instream != null) {
					instream.close();
				}
			}
		}

		
		/**
		 * Copies until end of stream in 2048-byte chunks; neither stream is closed here.
		 */
		static void copy(final InputStream in, final OutputStream out) throws IOException {
			final byte[] buf = new byte[2048];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}

		static void copyAndClose(final InputStream in, final OutputStream out) throws IOException {
			try {
				copy(in, out);
			} finally {
				closeSilently(in);
				closeSilently(out);
			}
		}
		
		/**
		 * Copies the whole source with one transferTo call over the source length; the explicit
		 * channel closes in the try let a close error propagate, while the finally block closes
		 * everything again quietly.
		 */
		static void copyFile(final File src, final File dst) throws IOException {
			RandomAccessFile inFile = new RandomAccessFile(src, "r");
			RandomAccessFile outFile = new RandomAccessFile(dst, "rw");
			
			FileChannel inChannel = inFile.getChannel();
			FileChannel outChannel = outFile.getChannel();
			
			try {
				 inChannel.transferTo(0, inFile.length(), outChannel);	 
				 inChannel.close();
				 outChannel.close();
			} finally {
				closeSilently(inChannel);
				closeSilently(outChannel);
				closeSilently(inFile);
				closeSilently(outFile);
			}
		}		
	}
	
	/**
	 * Generates unique names for cache files.
	 */
	private static class BasicIdGenerator {

		private final String hostname;
	    private final SecureRandom rnd;

	    @GuardedBy("this")
	    private long count;

	    /**
	     * Falls back to localhost when the host name cannot be resolved, and seeds SHA1PRNG with
	     * the current time; if that algorithm is unavailable, construction fails with an Error.
	     */
	    public BasicIdGenerator() {
	        super();
	        String s;
	        try {
	            s = InetAddress.getLocalHost().getHostName();
	        } catch (UnknownHostException ex) {
	            s = "localhost";
	        }
	        this.hostname = s;
	        try {
	            this.rnd = SecureRandom.getInstance("SHA1PRNG");
	        } catch (NoSuchAlgorithmException ex) {
	            throw new Error(ex);
	        }
	        this.rnd.setSeed(System.currentTimeMillis());
	    }

	    /**
	     * Appends millis.counter-random.hostname, with the counter as 16 hex digits and the random
	     * int as 8: for count 1 and random -1 the middle reads 0000000000000001-ffffffff.
	     * Incrementing the counter under the lock keeps two names from this generator distinct
	     * even within one millisecond.
	     */
	    public synchronized void generate(final StringBuilder buffer) {
	        this.count++;
	        int rndnum = this.rnd.nextInt();
	        buffer.append(System.currentTimeMillis());
	        buffer.append('.');
	        Formatter formatter = new Formatter(buffer, Locale.US);
	        formatter.format("%1$016x-%2$08x", new Object[] {
	                Long.valueOf(this.count),
	                Integer.valueOf(rndnum)
	        });
	        formatter.close();
	        buffer.append('.');
	        buffer.append(this.hostname);
	    }

	    public String generate() {
	        StringBuilder buffer = new StringBuilder();
	        generate(buffer);
	        return buffer.toString();
	    }

	}

	
	/**
	 * json-simple parses integers as Long, which the Number cast accepts; a missing key gives a
	 * NullPointerException and a non-number a ClassCastException, both of which loadCache catches.
	 */
	Date parseDate(final Object value) {
		return new Date(((Number)value).longValue());
	}
	
	int parseInt(final Object value) {
		return ((Number)value).intValue();
	}
	
	/**
	 * Rebuilds an entry from serializeEntry's JSON using requestDate, responseDate, statusLine,
	 * url and responseHeaders, with the given resource as body; every field is parsed before
	 * anything is registered.
	 */
	HttpCacheEntry deserializeEntry(final String json, FileResource resource) {
		JSONObject obj = (JSONObject)JSONValue.parse(json);
		Date requestDate = parseDate(obj.get("requestDate"));
		Date responseDate = parseDate(obj.get("responseDate"));
		JSONObject line = (JSONObject)obj.get("statusLine");
		JSONObject verObj = (JSONObject)line.get("protocolVersion");
		int minor = parseInt(verObj.get("minor"));
		int major = parseInt(verObj.get("major"));
		String protocol = (String)verObj.get("protocol");
		ProtocolVersion ver = new ProtocolVersion(protocol, major, minor);
		int statusCode = parseInt(line.get("statusCode"));
		String reasonPhrase = (String)line.get("reasonPhrase");
		
		BasicStatusLine basicLine = new BasicStatusLine(ver, statusCode, reasonPhrase);
		
		String url = (String)obj.get("url");
		
		JSONArray arr = (JSONArray)obj.get("responseHeaders");
		Header[] responseHeaders = new Header[arr.size()];
		for (int i=0; i<arr.size(); ++i) {
			JSONObject headerObj = (JSONObject)arr.get(i);
			String name = (String)headerObj.get("name");
			String value = (String)headerObj.get("value");
			responseHeaders[i] = new BasicHeader(name, value);
		}
		
		// Variants are not stored in the JSON, so each loaded entry starts with an empty variant
		// map.
		Map<String,String> variantMap  = new HashMap<String,String>();
		
		HttpCacheEntry ent = new HttpCacheEntry(requestDate, responseDate, basicLine, responseHeaders, resource, variantMap);
		
		// Linking the entry and registering the URL come after all parsing, so a malformed file
		// leaves urlToFileMap unchanged.
		resource.entry = ent;
		
		// Update mapping from url to file resource
		resource.setUrl(url);
		
		return ent;
	}
	
	
	/**
	 * The entry's resource must come from this factory, since it is cast to FileResource; the JSON
	 * goes to that resource's entry file, which shares the body file's name.
	 */
	void saveEntry(final String url, final HttpCacheEntry entry) throws IOException {
		FileResource res = (FileResource)entry.getResource();
		res.entry = entry;	
		res.setUrl(url);
		writeTextFile(res.entryFile, serializeEntry(url, entry));
	}

	@SuppressWarnings("unchecked")
	String serializeEntry(final String key, HttpCacheEntry ent) {
		JSONObject obj = new JSONObject();
		obj.put("url", key);
		// Dates are written as epoch milliseconds, the form parseDate turns back into Date
		// objects.
		obj.put("date", Long.valueOf(ent.getDate().getTime()));
		obj.put("requestDate", Long.valueOf(ent.getRequestDate().getTime()));
		obj.put("responseDate", Long.valueOf(ent.getResponseDate().getTime()));

		JSONArray arr = new JSONArray();
		// Headers are kept as an ordered array of name/value objects, so repeated header names and
		// their order survive.
		for (final Header h : ent.getAllHeaders()) {
			JSONObject hdr = new JSONObject();
			String name = h.getName();
			String value = h.getValue();
			hdr.put("name", name);
			hdr.put("value", value);
			arr.add(hdr);
		}
		obj.put("responseHeaders", arr);
		
		// copy out status line
		StatusLine line = ent.getStatusLine();
		ProtocolVersion ver = line.getProtocolVersion();
		String reasonPhrase = line.getReasonPhrase();
		int statusCode = line.getStatusCode();
		
		
		// handle status line
		JSONObject statusLine = new JSONObject();
		statusLine.put("statusCode", Integer.valueOf(statusCode));
		statusLine.put("reasonPhrase", reasonPhrase);
		// The version is nested so deserializeEntry can rebuild the ProtocolVersion from protocol,
		// major and minor.
		JSONObject verObj = new JSONObject();
		verObj.put("major", Integer.valueOf(ver.getMajor()));
		verObj.put("minor", Integer.valueOf(ver.getMinor()));
		verObj.put("protocol", ver.getProtocol());
		statusLine.put("protocolVersion", verObj);
		obj.put("statusLine", statusLine);
		return obj.toJSONString();
	}
	
	
	/**
	 * Rethrows an IOException unchecked; loadCache calls this outside its try, so an unreadable
	 * entry file makes construction fail instead of deleting the pair.
	 */
	static String readTextFile(File f) {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(f));
			char[] buffer = new char[2048];
			StringBuffer out = new StringBuffer();
			int count;
			while ((count = reader.read(buffer, 0, buffer.length)) > 0) {
				out.append(buffer, 0, count);
			}
			return out.toString();
		} catch (IOException exc) {
			throw new RuntimeException(exc);
		} finally {
			if (reader != null) {
				closeSilently(reader);
			}
		}
	}

	/**
	 * Replaces any existing content; closing the writer flushes the buffered text, and a failure
	 * there propagates.
	 */
	static void writeTextFile(File f, String text) throws IOException {
		BufferedWriter w = null;

		try {
			w = new BufferedWriter(new FileWriter(f));

			w.write(text, 0, text.length());
		} finally {
			if (w != null) {
				w.close();
			}
		}
	}
	
	/**
	 * Factory for the files that hold {@link Resource} content in the cache directory. The
	 * serialized cache entries are kept in a separate entries directory under the same name.
	 */
	private class FileResourceFactory implements ResourceFactory {

		private final File cacheDir;

		private final BasicIdGenerator idgen;

		/**
		 * mkdirs on this path also creates the cache directory itself when it is missing.
		 */
		File entryDir;

		/**
		 * Builds the factory from all of the required set of parameters.
		 *
		 * @param cacheDir
		 *            the directory where the cache {@link Resource} entries will be stored.
		 */
		public FileResourceFactory(final File cacheDir) {
			super();
			this.cacheDir = cacheDir;
			this.entryDir = new File(cacheDir, ".entries");
			this.entryDir.mkdirs();
			this.idgen = new BasicIdGenerator();
		}

		/**
		 * Loads the saved entries from the cache directory, deleting files without a readable entry.
		 */
		void loadCache() {

			// The entries subdirectory and hidden files, such as the instance lock, are skipped;
			// each content file is kept only if a file of the same name exists there and parses.
			File[] files = cacheDir.listFiles();

			for (final File f : files) {
				if (f.isDirectory() || f.isHidden()) {
					continue;
				}
				File entryFile = new File(entryDir, f.getName());
				if (entryFile.exists()) {
				    String text = readTextFile(entryFile);
				    FileResource res = new FileResource(f, entryFile);
				    try {
				        // Loaded entries go straight into the size-limited map, so beyond
				        // maxEntries the earlier-loaded ones drop out of the map while their files
				        // stay on disk.
				        HttpCacheEntry entry = deserializeEntry(text, res);
				        entries.put(res.url, entry);
				    } catch (RuntimeException exc) {
				    	// A parse failure removes both files, so the pair is not loaded again on
				    	// the next start.
				    	exc.printStackTrace();
					    f.delete();
					    entryFile.delete();
				    }
				} else {
					// Body files whose entry was never saved have no entry file and are removed
					// here.
					f.delete();
				}
			}

		}

		private File generateUniqueCacheFile(final String requestId) {
			StringBuilder buffer = new StringBuilder();
			this.idgen.generate(buffer);
			buffer.append('.');
			// Avoid invalid characters
			final int len = Math.min(requestId.length(), 100);
			for (int i = 0; i < len; i++) {
				final char ch = requestId.charAt(i);
				if (Character.isLetterOrDigit(ch) || ch == '.') {
					buffer.append(ch);
				} else {
					buffer.append('-');
				}
			}
			return new File(this.cacheDir, buffer.toString());
		}

		/**
		 * Generates a {@link Resource} from an {@link InputStream}. The content is written to a
		 * temporary file first, which is then moved into the cache directory.
		 *
		 * @param requestId
		 *            an ID used for naming the cache file. The ID is not necessarily unique.
		 * @param instream
		 *            the stream to generate a resource from.
		 * @param limit
		 *            the limit of number of bytes to read from the stream, or null; once it is
		 *            exceeded {@link InputLimit#reached()} is called and reading stops.
		 * @return the generated resource. This instance will be a {@link FileResource}.
		 * @throws java.io.IOException
		 *             if the stream could not be read or the file could not be written.
		 */
		public Resource generate(final String requestId, final InputStream instream, final InputLimit limit)
				throws IOException {

			File file = generateUniqueCacheFile(requestId);
			// The body is written to a temp file in the default temp directory first and only
			// moved to its generated name in the cache directory afterwards.
			File tmpFile = File.createTempFile("bdcache", ".tmp");

			FileOutputStream outstream = new FileOutputStream(tmpFile);
			try {
				byte buf[] = new byte[2048];

				long total = 0;
				int read;
				while ((read = instream.read(buf)) != -1) {
					outstream.write(buf, 0, read);
					total += read;
					// The limit is checked after each chunk is written, so the file can exceed it
					// by up to one chunk: with limit 3000 and two 2048-byte reads, reached() fires
					// at 4096 bytes and all 4096 are kept.
					if (limit != null && total > limit.getValue()) {
						limit.reached();
						break;
					}
				}
			} finally {
				outstream.close();
			}
			Files.move(tmpFile.toPath(), file.toPath());

			// The entry file is only named here; it is written when saveEntry runs for this
			// resource.
			return new FileResource(file, new File(this.entryDir, file.getName()));
		}

		/**
		 * Generates a synthetic resource from an existing source resource.
		 *
		 * @param requestId
		 *            an ID used for naming the cache file. The ID is not necessarily unique.
		 * @param resource
		 *            the resource to replicate.
		 * @return a new resource with its own lifecycle and with a copy of the original content.
		 * @throws java.io.IOException
		 *             if the source resource stream could not be read or the file could not be
		 *             written.
		 */
		public Resource copy(final String requestId, final Resource resource) throws IOException {
			// A FileResource source is copied at channel level from its current file; any other
			// Resource is streamed and both streams are closed. Either way the copy gets its own
			// generated name and owns its files.
			File file = generateUniqueCacheFile(requestId);
			if (resource instanceof FileResource) {
				File src = ((FileResource) resource).getFile();
				IOUtils.copyFile(src, file);
			} else {
				FileOutputStream out = new FileOutputStream(file);
				IOUtils.copyAndClose(resource.getInputStream(), out);
			}

			return new FileResource(file, new File(this.entryDir, file.getName()));
		}

	}

	/**
	 * Access-ordered map: each get or put moves a key to the end, and after an insertion the least
	 * recently used entry is dropped once size exceeds maxEntries. With maxEntries 2, putting a
	 * and b, reading a, then putting c evicts b; eviction removes only the map entry.
	 */
	private static class CacheMap extends LinkedHashMap<String, HttpCacheEntry> {

		private static final long serialVersionUID = -7750025207539768511L;
		private final int maxEntries;

		CacheMap(final int maxEntries) {
			super(20, 0.75F, true);
			this.maxEntries = maxEntries;
		}

		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, HttpCacheEntry> eldest) {
			return size() > this.maxEntries;
		}

	}

	private final CacheMap entries;

	final FileResourceFactory factory;

	public ResourceFactory getResourceFactory() {
		return this.factory;
	}

	/**
	 * Creating the factory also creates the .entries directory; loading then runs within the
	 * constructor, so an unreadable entry file escapes as a RuntimeException.
	 */
	public HttpCacheStorageImpl(final File cacheDir, int maxEntries) {
		super();
		this.factory = new FileResourceFactory(cacheDir);
		this.entries = new CacheMap(maxEntries);
		this.factory.loadCache();
	}

	/**
	 * The map is updated before the JSON is written, so if saveEntry throws, the entry stays in
	 * memory without an entry file and its body file is deleted on the next load.
	 */
	public synchronized void putEntry(final String url, final HttpCacheEntry entry) throws IOException {
		this.entries.put(url, entry);
		saveEntry(url, entry);
	}

	/**
	 * Synchronized although it only reads, because get on an access-ordered map reorders it.
	 */
	public synchronized HttpCacheEntry getEntry(final String url) throws IOException {
		return this.entries.get(url);
	}

	/**
	 * Only the in-memory mapping is removed; the body and entry files remain and are loaded again
	 * at the next construction.
	 */
	public synchronized void removeEntry(final String url) throws IOException {
		this.entries.remove(url);
	}

	/**
	 * The callback receives null when url has no entry; its result replaces the mapping in memory,
	 * and saveEntry is not called here.
	 */
	public synchronized void updateEntry(final String url, final HttpCacheUpdateCallback callback) throws IOException {
		HttpCacheEntry existingEntry = this.entries.get(url);
		this.entries.put(url, callback.update(existingEntry));
	}

}
