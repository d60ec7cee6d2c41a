/*
 * Holds parsed card track fields next to the raw track string and offers helpers for hex-pair
 * decoding, safe regex group access and account number masking. Subclasses fill the public fields,
 * while the raw string is fixed at construction.
 */
package com.valnetia.card.command;

import android.text.TextUtils;

import com.support.lang.text.LogHelper;

import java.io.Serializable;
import java.util.regex.Matcher;

public abstract class TrackData
  implements Serializable
{
  public String accountNumber;
  public String cardholderName;
  public String discretionaryData;
  public String expiryDate;
  public final String rawData;
  
  public TrackData(String rawData)
  {
    this.rawData = rawData;
  }
  
  /**
   * Reads the input two characters at a time and replaces each "00" pair with separator, so "4100"
   * with "^" gives "41^". A trailing odd character is dropped, and empty or null input returns
   * null.
   */
  public static String decodeWithSeparator(String data, String separator)
  {
    if (TextUtils.isEmpty(data)) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    int length = data.length();
    int i = 0;
    int last;
    for (;;)
    {
      last = length - 1;
      if (i >= last) {
        break;
      }
      String pair = data.substring(i, i + 2);
      if (pair.equals("00")) {
        builder.append(separator);
      } else {
        builder.append(pair);
      }
      i += 2;
    }
    return builder.toString();
  }
  
  /**
   * Returns null instead of throwing when index is above the matcher's group count; the matcher
   * must already have matched.
   */
  public static String getGroup(Matcher matcher, int index)
  {
    String group;
    if (matcher.groupCount() > index - 1) {
      group = matcher.group(index);
    } else {
      group = null;
    }
    return group;
  }
  
  /**
   * Needs more than four characters, so a four-character account number also yields an empty
   * string.
   */
  public String getLastFour()
  {
    if ((this.accountNumber != null) && (this.accountNumber.length() > 4))
    {
      String account = this.accountNumber;
      return account.substring(account.length() - 4);
    }
    return "";
  }
  
  /**
   * Keeps the first six and last four characters and stars the rest, so 16 characters give six
   * digits, six stars and four digits; ten or fewer give an empty string.
   */
  public String getMaskedAccountNumber()
  {
    String masked;
    String account;
    if ((this.accountNumber != null) && (this.accountNumber.length() > 10))
    {
      StringBuilder builder = new StringBuilder();
      builder.append(this.accountNumber.substring(0, 6));
      for (int i = 0;; i++)
      {
        account = this.accountNumber;
        if (i >= account.length() - 10) {
          break;
        }
        builder.append("*");
      }
      account = this.accountNumber;
      builder.append(account.substring(account.length() - 4));
      masked = builder.toString();
    }
    else
    {
      masked = "";
    }
    return masked;
  }
  
  @Override
  public String toString()
  {
    return LogHelper.log("Track1Data:").append(this.rawData).append(":").append(this.cardholderName).append(":").append(this.expiryDate).append(":").append(this.accountNumber).append(":").append(this.discretionaryData).toString();
  }
}
