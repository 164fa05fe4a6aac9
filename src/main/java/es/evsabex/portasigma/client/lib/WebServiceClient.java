package es.evsabex.portasigma.client.lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONSerializer;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * WebService client.
 */
public class WebServiceClient {

  private static final String CHARSET = "UTF-8";

  // URL base for WebService calls

  private final String rootUrl;

  private final String user;
  private final String password;

  private static XPath xpath = XPathFactory.newInstance().newXPath();

  private final HttpClient client;

  /**
   * Constructor of the WebServiceClient
   * 
   * @param rootUrl
   * @param user
   * @param password
   */
  public WebServiceClient(String rootUrl, String user, String password) throws MalformedURLException {
    
    this.rootUrl = rootUrl;
    this.user = user;
    this.password = password;

    this.client = new HttpClient();
    
    //Add authentication for the request.
    addBasicAuthentication(client,new URL(rootUrl), user, password);
    
    // Setup HTTP library
    this.client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
  }

  /**
   * Checks that the {@link #user} authentication for the server
   * is valid. The call finishes either with success or raises a
   * {@link ClientHttpStatusException}.
   * 
   * @throws ClientHttpStatusException
   * @throws HttpException
   * @throws IOException
   */
  public void checkUserAccess() throws ClientHttpStatusException, HttpException, IOException {
    String uri = String.format(rootUrl + "/users/%1$s/", user);
    HttpMethod method = new GetMethod(uri);
    execute(method);
  }

  /**
   * Get the list of all transactions
   * 
   * @throws IOException
   * @throws XPathExpressionException
   * @throws ClientHttpStatusException
   */
  public List<Long> getAllTransactions() throws IOException, XPathExpressionException,
      ClientHttpStatusException {

    String uri = rootUrl + "/docs/";
    HttpMethod method = new GetMethod(uri);
    Document dom = executeAndParse(method);
    if (dom == null) {
      return new ArrayList<Long>(0);
    }

    XPathExpression xpathExpr = xpath.compile("//*[@class='document']//*[@class='id']");
    NodeList nodes = (NodeList) xpathExpr.evaluate(dom, XPathConstants.NODESET);
    List<Long> ids = new ArrayList<Long>(nodes.getLength());
    for (int i = 0; i < nodes.getLength(); i++) {
      ids.add(Long.parseLong(nodes.item(i).getTextContent()));
    }

    return ids;
  }

  /**
   * Get the information of the transaction, identified by the
   * <code>id</code>
   * 
   * @param id
   * @return transaction information
   * @throws IOException
   * @throws XPathExpressionException
   * @throws ClientHttpStatusException
   * @throws ParseException
   */
  public SignatureTransaction getTransaction(Long id) throws IOException, XPathExpressionException,
      ClientHttpStatusException, ParseException {

    String uri = String.format(rootUrl + "/docs/%1$d/", id);
    HttpMethod method = new GetMethod(uri);
    Document dom = executeAndParse(method);

    String title = parseResult(dom, "document", "description");
    String comments = parseResult(dom, "document", "comments");
    String isoDate = parseResult(dom, "document", "date");
    Date date = ISO8601DateParser.parse(isoDate);

    String statusCode = parseResult(dom, "document", "status.code");
    
    String filename = parseResult(dom, "document", "file");
    if (filename == null) {
      filename = parseResult(dom, "document", "file download");
    }

    SignatureTransaction trans = new SignatureTransaction();
    trans.setId(id);
    trans.setTitle(title);
    trans.setComments(comments);
    trans.setLastUpdate(date);
    trans.setStatus(Integer.parseInt(statusCode));
    trans.setFilename(filename);

    return trans;

  }

  /**
   * 
   * Get the file of the transaction, identified by the <code>id</code>,
   * and return the response InputStream object.
   * 
   * @param id
   * @return The InputStream response body from the GetMethod, or null if the
   *         status is not 200.
   * @throws IOException
   * @throws ClientHttpStatusException
   */
  public InputStream getTransactionFile(Long id) throws IOException, ClientHttpStatusException {
 
    InputStream responseBody = null;
    String uri = String.format(rootUrl + "/docs/%1$d.pdf", id);
    HttpMethod method = new GetMethod(uri);
    execute(method);
    if (method.getStatusCode() == HttpStatus.SC_OK) {
      responseBody = method.getResponseBodyAsStream();
    }
    return responseBody;
  }
  /**
   * Upload of the file to the server,
   * the reference parameter is optional.
   * 
   * @param file
   * @param description
   * @param comments
   * @param reference
   * @return id of the new transaction
   */

  public Long uploadDocument(File file, String description, String comments, String reference)
      throws ClientException, IOException, XPathExpressionException {

    PostMethod post = new PostMethod(rootUrl + "/docs/");
    setCharset(post);

    try {
      FilePartSource source = new FilePartSource(file);
      List<Part> partsList = new ArrayList<Part>();
      partsList.add(new StringPart("description", description, CHARSET));
      partsList.add(new StringPart("comments", comments, CHARSET));
      if (reference != null) {
        partsList.add(new StringPart("reference", reference, CHARSET));
      }
      partsList.add(new FilePart("file", source));
      Part[] parts = new Part[partsList.size()];
      partsList.toArray(parts);

      post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
    } catch (Exception e) {
      // error building upload request
      throw new ClientException("Error building upload request", e);
    }
    Document dom = executeAndParse(post);

    String transactionId = parseResult(dom, "document", "id");

    return Long.parseLong(transactionId);
  }

  /**
   * Upload the file depicted by the <code>url</code> to the server.
   * 
   * @param url
   * @param description
   * @param comments
   * @param reference
   * @return id of the new transaction
   * @throws IOException
   * @throws ClientHttpStatusException
   * @throws XPathExpressionException
   */

  public Long uploadDocument(URL url, String description, String comments, String reference)
      throws IOException, XPathExpressionException, ClientHttpStatusException {

    PostMethod post = new PostMethod(rootUrl + "/docs/");
    setCharset(post);
    post.addParameter("description", description);
    post.addParameter("comments", comments);
    post.addParameter("reference", reference);
    post.addParameter("url", url.toString());
    Document dom = executeAndParse(post);
    String transactionId = parseResult(dom, "document", "id");

    return Long.parseLong(transactionId);
  }

  /**
   * Add a new signer to the transaction
   * 
   * @param transactionId
   * @param name
   * @param email
   * @param digitalIdCountryIso
   * @param digitalId
   * @return request id for the new signer
   * @throws IOException
   * @throws XPathExpressionException
   * @throws ClientHttpStatusException
   */
  public Long addSigner(Long transactionId, String name, String email, String digitalIdCountryIso,
      String digitalId) throws IOException, XPathExpressionException, ClientHttpStatusException {
    return addSigner(transactionId, name, email, digitalIdCountryIso, digitalId, null);
  }

  /**
   * Add a new signer of the given type (sent only when there is one) to
   * the transaction
   * 
   * @return request id for the new signer
   */
  public Long addSigner(Long transactionId, String name, String email, String digitalIdCountryIso,
      String digitalId, String type) throws IOException, XPathExpressionException, ClientHttpStatusException {

    String uri = String.format(rootUrl + "/docs/%1$d/signers/", transactionId);
    PostMethod post = new PostMethod(uri);
    setCharset(post);
    post.addParameter("name", name);
    post.addParameter("email", email);
    post.addParameter("id-country", digitalIdCountryIso);
    post.addParameter("id-number", digitalId);
    if (type != null) {
      post.addParameter("type", type);
    }

    Document dom = executeAndParse(post);
    String requestId = parseResult(dom, "request", "id");

    return Long.parseLong(requestId);
  }

  /**
   * Add a user who receives a copy of the document of the transaction
   * 
   * @param transactionId
   * @param name
   * @param email
   * @throws IOException
   * @throws ClientHttpStatusException
   */
  public void addOnCopy(Long transactionId, String name, String email) throws IOException,
      ClientHttpStatusException {

    String uri = String.format(rootUrl + "/docs/%1$d/oncopy/", transactionId);
    PostMethod post = new PostMethod(uri);
    setCharset(post);
    post.addParameter("name", name);
    post.addParameter("email", email);

    execute(post);
  }

  /**
   * Add a new signer to the transaction without parsing the response
   * 
   * @param transactionId
   * @param name
   * @param email
   * @param digitalIdCountryIso
   * @param digitalId
   * @throws IOException
   * @throws ClientHttpStatusException
   */
  public void addSignerNoParse(Long transactionId, String name, String email, String digitalIdCountryIso,
      String digitalId) throws IOException, ClientHttpStatusException {

    String uri = String.format(rootUrl + "/docs/%1$d/signers/", transactionId);
    PostMethod post = new PostMethod(uri);
    setCharset(post);
    post.addParameter("name", name);
    post.addParameter("email", email);
    post.addParameter("id-country", digitalIdCountryIso);
    post.addParameter("id-number", digitalId);

    execute(post);
   }
  

  /**
   * Deletes a document from the server, notice that the transaction can't
   * be closed.
   * 
   * @param id
   * @throws IOException
   * @throws ClientHttpStatusException
   */
  public void deleteDocument(Long id) throws IOException, ClientHttpStatusException {

    String uri = String.format(rootUrl + "/docs/%1$d/", id);
    DeleteMethod delete = new DeleteMethod(uri);
    execute(delete);
  }

  /**
   * Validates a citizen id.<br>
   * The subsequent CitizenIdValidator.VALIDATIONS are done: <br>
   * <li> COUNTRY: Checks if the country prefixed to the identification is correct. </li><br> 
   * <li> ID_FORMAT: Checks that the identification meets the required format. </li><br>
   * <li> ID_INTEGRITY: Checks on the integrity of the identification.</li><br>
   * 
   * @param country is the identification country must be specified in ISO3166-1 alpha-2 coded.
   * @param id is the identification must be a citizen id.
   * @return Boolean[] that contains for each element a validation as described previously.
   * @throws ClientHttpStatusException
   * @throws IOException
   */
  public Boolean[] validateCitizenId(String country, String id) throws ClientHttpStatusException, IOException {
    
    String uri = String.format(rootUrl + "/citizenid/%1$s/%2$s/", country, id);
    HttpMethod method = new GetMethod(uri);    
    JSON jsonResult = executeAndParseJson(method);
    Boolean[] result = new Boolean[3];
    result = (Boolean[])((JSONArray)jsonResult).toArray(result);
    return result;
  }

  private JSON executeAndParseJson(HttpMethod method) throws IOException, ClientHttpStatusException {
    method = execute(method);
    String responseBody = method.getResponseBodyAsString();
    JSON json = null;
    try {
      json = JSONSerializer.toJSON(responseBody);
    } catch (Exception e) {
      // unparseable response: null is returned
    }
    return json;
  }

  private Document executeAndParse(HttpMethod method) throws IOException, ClientHttpStatusException {
    method = execute(method);
    Document dom = null;
    try {
      // the bytes as sent: the XML declares their encoding
      dom = parseXmlStream(new ByteArrayInputStream(method.getResponseBody()));
    } catch (Exception e) {
      // unparseable response: null is returned
    }
    return dom;
  }

  private HttpMethod execute(HttpMethod method) throws IOException, HttpException,
      ClientHttpStatusException {

    client.executeMethod(method);
    log(method);
    method = processStatusCode(client, method);
    return method;
  }

  private String parseResult(Document dom, String clazz, String field) throws XPathExpressionException {

    String textContent;
    try {
      String location = String.format("//*[@class='%1$s']//*[@class='%2$s']", clazz, field);
      XPathExpression xpathExpr = xpath.compile(location);
      Node node = (Node) xpathExpr.evaluate(dom, XPathConstants.NODE);
      textContent = node.getTextContent();
    } catch (Exception e) {
      textContent = null;
    }

    return textContent;
  }

  private static Document parseXmlStream(InputStream data) throws SAXException, IOException,
		ParserConfigurationException {

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();

    // when parsing do NOT attempt to load external entities or dtds
    db.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
          IOException {

        return new InputSource(new StringReader(""));
      }

    });

    return db.parse(data);
  }

  private static void setCharset(HttpMethod method) {

    HttpMethodParams methodParams = new HttpMethodParams();
    methodParams.setContentCharset(CHARSET);
    method.setParams(methodParams);
  }

  private static void log(HttpMethod method) {

    System.out.println(String.format("%1$s %2$s - %3$s", method.getName(), method.getPath(), method
        .getStatusLine().toString()));
  }
  
  /**
   * Add basic authentication for the requests.
   * 
   * @param client Current HttpClient for the request.
   * @param url Entry URL.
   * @param user Current user name that make the REST query.
   * @param password Current User password. 
   */
  
  private static void addBasicAuthentication(HttpClient client,URL url,String user,String password)
  {
    //Create authentication credentials
    Credentials defaultcreds = new UsernamePasswordCredentials(user, password);
    
    int apiLinkPort = url.getPort();
    if (apiLinkPort == -1){
      apiLinkPort = url.getDefaultPort();
    }
    String apiLinkHost = url.getHost();
    
    //Set authentication credentials in the client.
    AuthScope authScope = new AuthScope(apiLinkHost, apiLinkPort, AuthScope.ANY_REALM);
    client.getState().setCredentials(authScope, defaultcreds);
  }

  private static HttpMethod processStatusCode(HttpClient client, HttpMethod method) throws HttpException, IOException,
      ClientHttpStatusException {

    int status = method.getStatusCode();

    if (status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_MOVED_PERMANENTLY
        || status == HttpStatus.SC_SEE_OTHER) {

      String location = method.getResponseHeader("Location").getValue();
      method = new GetMethod(location);

      status = client.executeMethod(method);
      log(method);
    }

    // If the request failed, print the response body and throw an exception
    if (status >= HttpStatus.SC_BAD_REQUEST) {
      String responseBody = method.getResponseBodyAsString();
      System.out.println(responseBody);

      throw new ClientHttpStatusException(status, responseBody);
    }

    return method;
  }

}
