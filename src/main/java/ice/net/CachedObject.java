package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.Serializable;
import java.util.Date;

/** Stores a CacheObject with an URL and some additional information about lastaccess and request.
 */
public class CachedObject implements Serializable{

  private transient CacheManager cacheManager;


  private HttpResponse httpResponse;


  /**
   * Plain fields set by their setters; nothing in this class assigns them otherwise.
   */
  private long lastAccessed;
  private long requestTime;
  private String  url;


  private transient HttpSession httpSession;

  /**
   * Create a CachedObject with a response and a cache manager.
   */
  public CachedObject(HttpResponse aCachedResponse,CacheManager aCacheManager){
    httpResponse = aCachedResponse;
    cacheManager = aCacheManager;
  }

  /**
   * Create a CachedObject without any stored response.
   */
  public CachedObject(CacheManager aCacheManager){
    this(null,aCacheManager);
  }

  /**
   * Creates a CachedObject with a response and a session.
   *
   * @param aCachedResponse response
   * @param aSession session
   */
  public CachedObject(HttpResponse aCachedResponse,HttpSession aSession){
    httpResponse = aCachedResponse;
    httpSession = aSession;
  }

  /**
   * create a CachedObject with no response and a session.
   */
  public CachedObject(HttpSession aSession){
    this(null,aSession);
  }

  /**
   * All arguments are in milliseconds. A negative dateValue is treated as 0, and a negative
   * ageValue counts as 0. Example: response 2000 ms after request, no Age, Date equal to the
   * response time, 10000 ms resident gives a current age of 0 + 2000 + 10000 = 12000.
   */
  public static long calculateCurrentAge(long ageValue
                                         ,long dateValue
                                         ,long requestTime
                                         ,long responseTime){

    long _now = System.currentTimeMillis();

    if(Defs.sysPropertyBoolean("ice.net.debug.cache",false)){
      Debug.trace("Calculating current_age:\r\n" +
              "age_value     = " + ageValue + "\r\n" +
              "date_value    = " + dateValue + " (" + new Date(dateValue) + ")\r\n" +
              "request_time  = " + requestTime + " (" + new Date(requestTime) + ")\r\n" +
              "response_time = " + responseTime + " (" + new Date(responseTime) + ")\r\n" +
              "now           = " + _now + " (" + new Date(_now) + ")\r\n\r\n" );
    }

//        apparent_age = max(0, response_time - date_value);
//
//    corrected_received_age = max(apparent_age, age_value)
//    corrected_initial_age = corrected_received_age
//                          + (response_time - request_time)
//    resident_time = now - response_time
//    current_age   = corrected_initial_age + resident_time

    long _currentAge = Math.max(Math.max(responseTime - Math.max(dateValue,0),0),
                              Math.max(ageValue ,0)) + (responseTime - requestTime) + (_now - responseTime);

    if(Defs.sysPropertyBoolean("ice.net.debug.cache",false)){
      Debug.trace("Calculating current_age:\r\n" +
                  "current_age   = " + _currentAge + "\r\n\r\n");
    }
    return _currentAge;
  }


  /**
   * Uses max-age first, then Expires minus Date, then 10% of the time since Last-Modified; each
   * one uses -1 as "absent". The buffer is added to whichever one applies. Example: Last-Modified
   * 100000 ms before the response, buffer 0, gives 10000 ms. With none of the three present, the
   * result is -1.
   */
  public static long calculateFreshnessLifetime(long maxAgeValue,
                                                long expiresValue,
                                                long dateValue,
                                                long lastModifiedValue,
                                                long responseTime,
                                                long cacheExpirationBuffer){

    if(Defs.sysPropertyBoolean("ice.net.debug.cache",false)){
      Debug.trace("Calculating freshness_lifetime:\r\n" +
                  "date_value              = " + dateValue + " (" + new Date(dateValue) + ")\r\n" +
                  "response_time           = " + responseTime + " (" + new Date(responseTime) + ")\r\n" +
                  "max_age_value           = " + maxAgeValue + "\r\n" +
                  "expires_value           = " + expiresValue + " (" + new Date(expiresValue) + ")\r\n" +
                  "last_modified_value     = " + lastModifiedValue + " " +
                                                 "(" + new Date(lastModifiedValue) + ")\r\n" +
                  "cache_expiration_buffer = " + cacheExpirationBuffer + "\r\n\r\n");
    }
//    If the response has a max_age_value, the freshness_lifetime is
//    max_age_value.
//
//    Otherwise, if the response does have an Expires header field, the age
//    at which the response is generated is subtracted from its value to
//    obtain the corresponding intermediate freshness_lifetime:
//
//        expires_value - date_value
//
//    Otherwise, if the response has a Last-Modified header field, the
//    heuristic expiration value is 10% of the interval since that time:
//
//        (time_of_cache - last_modified_value) x 0.1



    long _freshnessLifetime;

    if (maxAgeValue != -1) {
      _freshnessLifetime = maxAgeValue + cacheExpirationBuffer;
    }
    else {
      if (expiresValue != -1) {
        _freshnessLifetime = expiresValue - dateValue + cacheExpirationBuffer;
      }
      else {
        if (lastModifiedValue != -1) {
          _freshnessLifetime = (long) ((responseTime - lastModifiedValue) * 0.1) +
              cacheExpirationBuffer;
        }
        else {
          // no freshness information available
          _freshnessLifetime = -1;
        }
      }
    }

    if(Defs.sysPropertyBoolean("ice.net.debug.cache",false)){
      Debug.trace("Calculating freshness_lifetime:\r\n" +
                  "freshness_lifetime  = " + _freshnessLifetime + "\r\n\r\n");
    }

    return _freshnessLifetime;
  }



  /**
   * The Age in milliseconds that this object was before it recived the query.
   * @return age in milliseconds
   */
  public long getAge() {

    // Age is a count of seconds; it is converted to milliseconds. A missing or unparsable value
    // gives -1, which calculateCurrentAge treats as 0.
    String[] _ageValues = httpResponse.getFieldValues("Age");
    long _age;
    if(_ageValues.length == 0){
      _age = -1;
    }
    else{
      try{
        _age = Long.parseLong(_ageValues[0]) * 1000;
      }
      catch(NumberFormatException exception){
        Debug.ex(exception);
        _age = -1;
      }

    }
    return _age;
  }


  public byte[] getdata(){
    return httpResponse.getEntityBody().getBytes();
  }

  /**
   * Get the Date header of the response (in milliseconds from midnight January 1, 1970).
   * @return date field in milliseconds from epoch.
   */
  public long getDate(){
    return getDateAsLong("Date");
  }

  /**
   * When or if the response expires.
   *
   * @return long expires timestamp
   * @see #getDateAsLong
   */
  public long getExpires(){
    return getDateAsLong("Expires");
  }

  public String[] getHeaderKeys(){
    String[] _fieldNames = new String[httpResponse.getHeaderCount()];
    for(int i = 0; i < _fieldNames.length; i++){
      _fieldNames[i] = httpResponse.getFieldName(i);
    }
    return _fieldNames;
  }

  public String[] getHeaders(){
    String[] _fieldValues = new String[httpResponse.getHeaderCount()];
    for(int i = 0; i < _fieldValues.length; i++){
      _fieldValues[i] = httpResponse.getFieldValue(i);
    }
    return _fieldValues;
  }

  public long getLastAccessed() {
    return lastAccessed;
  }

  /**
   * When the response was last modified (in milliseconds from midnight January 1,
   * 1970).
   *
   * @return long last modified timestamp
   * @see #getDateAsLong
   */
  public long getLastModified() {
    return getDateAsLong("Last-Modified");
  }

  /**
   * The time in milliseconds the contents are seen as fresh. Fetched from the
   * header field Cache-Control "max-age"
   * @return age until stale in milli seconds.
   */
  public long getMaxAge() {
    long _maxAge;
    String[] _cacheControlValues
        = httpResponse.getFieldValues("Cache-Control");

    if(_cacheControlValues.length != 0){
      String _maxAgeString = "max-age";
      int _beginIndex;
      // The match ignores case, and the value is taken to start one character after "max-age",
      // which skips the '='. Only the first Cache-Control value is examined. Example: "max-age=60,
      // public" gives 60000.
      if((_beginIndex = _cacheControlValues[0].toLowerCase().indexOf(_maxAgeString)) != -1){
        _beginIndex += _maxAgeString.length()+1;
        int _endIndex;
        if((_endIndex = _cacheControlValues[0].indexOf(",",_beginIndex)) != -1){
          try{
            _maxAge = Long.parseLong(_cacheControlValues[0].substring(_beginIndex,
                _endIndex)) * 1000;
          }
          catch (NumberFormatException exception){
            Debug.ex(exception);
            _maxAge = -1;
          }
        }
        else{
          try{
            _maxAge = Long.parseLong(_cacheControlValues[0].substring(_beginIndex)) * 1000;
          }
          catch (NumberFormatException exception){
            Debug.ex(exception);
            _maxAge = -1;
          }
        }
      }
      else{
        _maxAge = -1;
      }
    }
    else{
      _maxAge = -1;
    }
    return _maxAge;
  }


  /**
   * Gives the time since midnight jan 1 1970 when the responseheaders we got in
   * this object.
   */
  public long getRecivedAt(){
    return httpResponse.getResponseTime();
  }

  public long getRequestTime(){
    return requestTime;
  }

  public HttpResponse getResponse(){
    return httpResponse;
  }

  public String getURL(){return url;}

  /**
   * Tells if the response is fresh, based on its age and freshness lifetime
   * (age, date, max-age, expires and last-modified fields) as in HTTP/1.1.
   *
   * @return true if fresh
   */
  public boolean isFresh() {

    // If user or cache globaly have asked to always revalidate
    // then don`t allow isFresh to return true
    //
    if(httpSession == null ?
       cacheManager.shouldAlwaysRevalidate() :
       httpSession.alwaysRevalidate){
      return false;
    }

    return isFresh(getAge(),getDate(),requestTime,
                   httpResponse.getResponseTime(),
                   getMaxAge(),
                   getExpires(),
                  getLastModified(),
                  cacheManager.getCacheExpirationBuffer() * 1000);
  }


  /** Returns true if all the relevant headers is freash according
   * to the http 1.1. spec.
   */
  public static boolean isFresh(long ageValue,
                                long dateValue,
                                long  requestTime,
                                long  responseTime,
                                long maxAgeValue,
                                long expiresValue,
                                long lastModifiedValue,
                                long cacheExpirationBuffer){

    // Without max-age, Expires or Last-Modified, the response is never fresh, whatever its age.
    if((maxAgeValue == -1) && (expiresValue == -1) && (lastModifiedValue == -1)){
      return false;
    }
    else{
      return(calculateFreshnessLifetime(maxAgeValue,
                                       expiresValue,
                                       dateValue,
                                       lastModifiedValue,
                                       responseTime,
                                       cacheExpirationBuffer) >
             calculateCurrentAge(ageValue,
                                 dateValue,
                                 requestTime,
                                 responseTime));
    }//else
  }//isfresh

  /**
   * Store the cacheManager used for the revalidation setting and the
   * cache expiration buffer.
   *
   * @param aCacheManager Cachemanager
   */
  void setCacheManager(CacheManager aCacheManager){
    cacheManager = aCacheManager;
  }//setCacheManager


  /**
   * Sets the expiredate for this object.
   * @param newExpires timestamp when it should expires
   */
  public void setExpires(long newExpires){
    // The old value is removed first so that only one Expires header remains after the put.
    if(httpResponse.containsHeader("Expires")){
      httpResponse.removeHeaders("Expires");
    }
    httpResponse.putHeader("Expires",
                          HttpURLConnection.RFC_1123_DATE_FORMAT.format(new Date(newExpires)));
  }

  /**
   * Set the last timestamp of previous access for this Object.
   * @param timeStamp time of the access
   */
  public void setLastAccessed(long timeStamp){
    lastAccessed = timeStamp;
  }

  /**
   * Sets when the request for this response was made.
   * @param timeStamp request timestamp
   */
  public void setRequestTime(long timeStamp){
    requestTime = timeStamp;
  }
  /**
   * Sets the Response
   * @param aCachedResponse reponse
   */
  public void setResponse(HttpResponse aCachedResponse){
    httpResponse = aCachedResponse;
  }//setResponse


  public void setURL(String _url){
    int _index;

    // The fragment after '#' is cut off, so URLs that differ only in the fragment are stored under
    // the same key.
    if((_index = _url.indexOf('#')) == -1){
      url = _url;
      return;
    }

    url = _url.substring(0,_index);
  }

  /**
   * Returns the size in bytes headers and entitybody.
   *
   * @return int size in bytes.
   */
  public int size(){
    // Counts the bytes of the headers and the body together, not the body alone.
    return httpResponse.getBytes().length;
  }


  /**
   * Parsing and gets the date field specified.
   * @param dateField field to get the timestamp for
   * @return date field in milliseconds from epoch.
   * @see Util#parseDate(java.lang.String)
   */
  private long getDateAsLong(String dateField){
    Date _date;
    String[] _dateValues;

    _dateValues = httpResponse.getFieldValues(dateField);

    // Only the first value of the field is parsed. A missing field or an unparsable date gives -1,
    // the same "absent" marker the freshness calculations test for.
    if(_dateValues.length != 0){
      _date = Util.parseDate(_dateValues[0]);
      if(_date != null){
        return _date.getTime();
      }
    }
    return -1;
  }
}
