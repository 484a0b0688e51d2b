package bd.dataaccess.http

import bd.dataaccess.{ FileLock, HttpCacheStorageImpl }
import bd.dbentities.io.UserInputException
import legacy.bd.util.CompletionException
import org.apache.http.config.{ Registry, RegistryBuilder, SocketConfig }
import org.apache.http.conn.HttpClientConnectionManager
import org.apache.http.conn.socket.{ ConnectionSocketFactory, PlainConnectionSocketFactory }
import org.apache.http.conn.ssl.{ DefaultHostnameVerifier, SSLConnectionSocketFactory, TrustStrategy }
import org.apache.http.impl.client.cache.{ CacheConfig, CachingHttpClients }
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.ssl.SSLContextBuilder
import org.glassfish.jersey.apache.connector.{ ApacheClientProperties, ApacheConnectorProvider }
import org.glassfish.jersey.client.ClientConfig
import org.glassfish.jersey.media.multipart.MultiPartFeature

import jakarta.ws.rs.client.ClientBuilder
import java.io.{ File, FileInputStream }
import java.nio.file.Path
import java.security.{ GeneralSecurityException, KeyStore }
import java.security.cert.{ Certificate, CertificateException, X509Certificate }
import javax.net.ssl.{ HostnameVerifier, SSLSession, TrustManagerFactory, X509TrustManager }

/**
 * a class that constructs both an HTTPClient and a RESTClient which share the same ConnectionManager
 * and hence the connection pool
 *
 * @param cacheDir directory for caching server HTTP responses. If this parameter is null, caching is disabled
 */
class SharedConfig(cacheDir: Path = null) {
  import SharedConfig._

  def createClients: (org.apache.http.client.HttpClient, jakarta.ws.rs.client.Client) = {
    val cm = createConnectionManager
    (createHttpClient(cm), createRestClient(cm))
  }

  /**
   * creates a REST client that shares the input connection manager
   */
  private def createRestClient(cm: HttpClientConnectionManager): jakarta.ws.rs.client.Client = {
    val cc = new ClientConfig()
    // register the connection manager with the  client
    cc.property(ApacheClientProperties.CONNECTION_MANAGER, cm);
    // do not allow the cc to shutdown the connection manager when client is destroyed, i.e the connection manager is shared
    cc.property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true);
    cc.connectorProvider(new ApacheConnectorProvider());
    ClientBuilder.newBuilder.withConfig(cc).register(classOf[MultiPartFeature]).build()
  }

  // the path to add the truststore used in https connections.
  val trustStoreFilename: String = DEFAULT_TRUSTSTORE_FILENAME
  val trustStorePassword: Array[Char] = DEFAULT_TRUSTSTORE_PASSWORD

  /**
   * creates a HttpClient that shares the given connection manager
   */
  private def createHttpClient(cm: HttpClientConnectionManager): org.apache.http.client.HttpClient = {
    val builder =
      if (cacheDir eq null)
        HttpClientBuilder.create
      else {
        val cacheBuilder = CachingHttpClients.custom
        val dir = cacheDir.toFile
        val _ = dir.mkdirs
        if (HttpClient.lock eq null) {
          val lockFile = new File(dir, ".lock")
          HttpClient.lock = new FileLock(lockFile)
          if (!HttpClient.lock.tryLock()) {
            HttpClient.lock = null
            throw new UserInputException("Another instance of this application is already running on this machine")
          }
        }
        val config = CacheConfig.custom.
          setSharedCache(false).
          setMaxObjectSize(java.lang.Long.MAX_VALUE).
          build
        val storage = new HttpCacheStorageImpl(dir, 10000)
        cacheBuilder.
          setHttpCacheStorage(storage).
          setResourceFactory(storage.getResourceFactory).
          setCacheConfig(config)
        cacheBuilder
      }
    builder.
      setConnectionManager(cm).
      // no keep alive strategy is set, so the default strategy is used
      build
  }

  private def createSSLSocketFactory(): Option[SSLConnectionSocketFactory] = {
    val selfSignedTm =
      getSelfSignedTrustManager(trustStoreFilename, trustStorePassword).
        getOrElse(throw new CompletionException("Error loading self-signed certificate trust manager for HTTPS connections."))
    val sslContext = new SSLContextBuilder().
      loadTrustMaterial(new TrustInternalStrategy(selfSignedTm)).
      build
    Some(new SSLConnectionSocketFactory(sslContext, new AllowSelfSignedHostnameVerifier))
  }

  val SO_TIMEOUT_SECS: Integer = Integer.getInteger("bd.httpclient.so.timeout.secs", 300)

  private def createConnectionManager: HttpClientConnectionManager = {
    val r: Registry[ConnectionSocketFactory] = {
      val regBuilder = RegistryBuilder.create[ConnectionSocketFactory]()
      regBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory())
      createSSLSocketFactory() match {
        case Some(sslSocketFactory) => regBuilder.register("https", sslSocketFactory)
        case None => ;
      }
      regBuilder.build()
    }
    val cm = new PoolingHttpClientConnectionManager(r)
    // max total connections
    cm.setMaxTotal(80)
    // default max connections per route
    cm.setDefaultMaxPerRoute(40)

    val socketConfig =
      SocketConfig.custom
        .setSoTimeout(1000 * SO_TIMEOUT_SECS)
        .build()
    cm.setDefaultSocketConfig(socketConfig)
    cm
  }
}

object SharedConfig {

  private val DEFAULT_TRUSTSTORE_FILENAME = "server_keystore.p12"
  private val DEFAULT_TRUSTSTORE_PASSWORD = "<truststore-password>".toCharArray()

  def getSelfSignedTrustManager(
    trustStoreFilename: String,
    trustStorePassword: Array[Char]
  ): Option[X509TrustManager] = {
    val trustStore: KeyStore = getSelfSignedTrustStore(trustStoreFilename, trustStorePassword)
    val trustFactory: TrustManagerFactory = TrustManagerFactory.getInstance(
      TrustManagerFactory.getDefaultAlgorithm()
    )
    trustFactory.init(trustStore)
    trustFactory.getTrustManagers.
      find(x => x.isInstanceOf[X509TrustManager]).
      map(_.asInstanceOf[X509TrustManager])
  }

  def getSelfSignedTrustStore(
    trustStoreFilename: String,
    trustStorePassword: Array[Char]
  ): KeyStore = {
    val inputStream = new FileInputStream(trustStoreFilename)
    try {
      val keyStore = KeyStore.getInstance("PKCS12")
      keyStore.load(inputStream, trustStorePassword)
      keyStore
    } finally {
      inputStream.close()
    }
  }
}

/**
 * strategy to verify the validity of https connections
 */
class TrustInternalStrategy(internalTm: X509TrustManager) extends TrustStrategy {

  override def isTrusted(chain: Array[X509Certificate], authType: String): Boolean = {
    try {
      internalTm.checkServerTrusted(chain, authType)
      true
    } catch {
      case _: CertificateException => false
    }
  }
}

/**
 * verifier for hostname. Returns true if at least one of the following conditions is satisfied
 * (1) hostname verification succeeds according to DefaultHostnameVerifier
 * (2) we have a self-signed certificate
 */
class AllowSelfSignedHostnameVerifier extends HostnameVerifier {

  private val defaultHostnameVerifier = new DefaultHostnameVerifier()

  override def verify(s: String, sslSession: SSLSession): Boolean = {
    val certs = sslSession.getPeerCertificates
    if (certs.length == 1 && isSelfSigned(certs(0)))
      // a self-signed certificate
      true
    else
      // default verifier
      defaultHostnameVerifier.verify(s, sslSession)
  }

  private def isSelfSigned(cert: Certificate): Boolean = cert match {
    case x509: X509Certificate =>
      x509.getSubjectX500Principal == x509.getIssuerX500Principal && {
        try {
          x509.verify(x509.getPublicKey)
          true
        } catch {
          case _: GeneralSecurityException => false
        }
      }
    case _ => false
  }
}
