package com.fentelor.messaging;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.w3c.dom.Document;

/**
 * The Exception thrown when a service failure is encountered. Note that the
 * Exception cause need not be a connection problem - it may be
 * anything related to service execution including a response deserialization
 * problem.
 */
public class ServiceFailureException extends IOException
{
  /** Exception from invoking the service */
  private IOException exception;

  /** The request Document */
  private Document doc;

  /** The response byte data */
  private byte[] data;

  /** The failing response code */
  private int httpResponseCode;

  /** The failing response message */
  private String httpResponseMessage;


  /**
   * With a null conn, the response code stays 0 and the message stays null.
   */
  ServiceFailureException(IOException exception, Document doc, byte[] data,
    HttpURLConnection conn)
  {
    this.exception = exception;
    this.doc = doc;
    this.data = data;
    if (conn != null)
    {
      // Try to fetch information about the error.
      try
      {
        // These calls can fail in turn. Any exception leaves the code at 0 and the message null,
        // so the original failure is still reported.
        httpResponseCode = conn.getResponseCode();
        httpResponseMessage = conn.getResponseMessage();
      }
      // Failures while fetching the error information are ignored.
      catch (Exception unused) { }
    }
  }

  /**
   * Return the Exception cause of the service failure.
   */
  public Throwable getCause()
  {
    // Returns the IOException passed at construction, which may be null.
    return exception;
  }

  /**
   * Return the Document which was attempted to be transmitted when the
   * failure occurred.
   */
  public Document getDocument()
  {
    return doc;
  }

  /**
   * This method attempts to return the data returned from the service.
   */
  public byte[] getData()
  {
    return data;
  }

  /**
   * This method returns the HTTP Response Code of the failing connection,
   * or 0 if it could not be obtained.
   */
  public int getResponseCode()
  {
    return httpResponseCode;
  }

  /**
   * This method returns the text response associated with a failing HTTP
   * code, or null if it could not be obtained.
   */
  public String getResponseMessage()
  {
    return httpResponseMessage;
  }
}
