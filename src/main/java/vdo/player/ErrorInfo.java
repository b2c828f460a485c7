/*
 * Serializable error details in which a null URL or response is stored as "NA", so toJson and
 * toString never print null for them.
 */
package vdo.player;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *   Contains the information about the error that occurred during playback
 * </p>
 */
public class ErrorInfo implements Serializable {

  final String name;
  final int statusCode;
  final String url;
  final String response;
  /**
   * False with the four-argument constructor; EventReporter sends muted errors to addMutedEvent
   * instead of setErrorInfo.
   */
  final boolean isMuted;

  public ErrorInfo(String errorName, int status, String url, String response) {
    this.name = errorName;
    this.statusCode = status;
    this.url = url == null ? "NA" : url;
    this.response = response == null ? "NA" : response;
    this.isMuted = false;
  }

  public ErrorInfo(String errorName, int status, String url, String response, boolean isMuted) {
    this.name = errorName;
    this.statusCode = status;
    this.url = url == null ? "NA" : url;
    this.response = response == null ? "NA" : response;
    this.isMuted = isMuted;
  }

  /**
   * The JSON keys differ from the field names: statusCode becomes "errorCode" and response becomes
   * "desc". A JSONException yields an empty object rather than a partly filled one.
   */
  public JSONObject toJson() {
    JSONObject jsonObject;

    try {
      jsonObject = new JSONObject();
      jsonObject.put("name", name);
      jsonObject.put("errorCode", statusCode);
      jsonObject.put("url", url);
      jsonObject.put("desc", response);
      jsonObject.put("isMuted", isMuted);
    } catch (JSONException e) {
      jsonObject = new JSONObject();
    }

    return jsonObject;
  }

  @Override
  public String toString() {
    StringBuilder string = new StringBuilder();
    string.append("name = ").append(name);
    string.append(", statusCode = ").append(statusCode);
    string.append(", url = ").append(url);
    string.append(", response = ").append(response);
    return string.toString();
  }
}
