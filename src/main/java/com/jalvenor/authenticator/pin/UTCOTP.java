/*
 * Builds a 6-digit one-time code from a 16-digit UID, a 7-digit UTC time value and the previous
 * code. GenerateDateTimeValue produces the "DDDHHMM" time string that GenerateOTP expects.
 * GenerateOTP reduces the UID to four digit sums, then combines them with the time value and the
 * last code through the private digit-sum, digit-product and multiply helpers. AddWithFixLength
 * then forces the result to six digits. Two versions differ in how the UID parts are combined and
 * how the result is trimmed; version 2 is the default.
 */
package com.jalvenor.authenticator.pin;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UTCOTP {

    private final int _otpLength;
    private final String _defaultOTPV1 = "123456";
    private final String _defaultOTPV2 = "624921";
    private final String[] prefixList = new String[]{"90", "10", "11", "12", "13", "14", "15", "16", "18"};

    /**
     * Selects the algorithm: 1 takes the version-1 branches, and any other value takes the
     * version-2 branches.
     */
    private int _otpVersion = 2;

    public UTCOTP() {
        this._otpLength = 6;
        this._otpVersion = 2;
    }

    public UTCOTP(int otpVersion) {
        this._otpVersion = otpVersion;
        this._otpLength = 6;
    }

    /**
     * Seed used when no previous code is supplied; version 1 gets one default and every other
     * version the other.
     */
    public String DefaultOTP() {
        if (this._otpVersion == 1)
            return this._defaultOTPV1;

        return this._defaultOTPV2;
    }

    /**
     * Checks length only; a 16-character string of letters passes.
     */
    public Boolean IsUIDValid(String pUID) {
        if (pUID.length() == 16) {
            return true;
        } else {
            return false;
        }
    }

    public String GenerateOTP(String pUID, String pDateTimeNo, String pLastOTP) {
        String ReturnData = "0";
        String A_ID4_0 = "0";
        String A1 = "0";

        // An empty previous code falls back to the version's default, so the first code for a UID
        // is still deterministic.
        if (pLastOTP.length() <= 0) {
            pLastOTP = this.DefaultOTP();
        }

        // The UID is read as four 4-digit groups, each reduced to a single digit; for
        // "1234567890123456" these are 1, 8, 3 and 9.
        String[] UID4PartValues = this.AddEachNoSplit(pUID);
        String[] DateTimeNo3PartValues = new String[3];
        //Generated OTP is 6 digits

        if (this._otpVersion == 1) {
            // Version 1 replaces the time value with the product of the digit sums of the day,
            // hour and minute, counting 0 as 1; "0451307" gives 9, 4 and 7, so 252.
            DateTimeNo3PartValues[0] = this.AddEachNo(pDateTimeNo.substring(0, 3), 1);
            DateTimeNo3PartValues[1] = this.AddEachNo(pDateTimeNo.substring(3, 5), 1);
            DateTimeNo3PartValues[2] = this.AddEachNo(pDateTimeNo.substring(5, 7), 1);

            String ID4_1 = String.valueOf(Double.parseDouble(UID4PartValues[0]) + Double.parseDouble(UID4PartValues[1]));
            String ID4_2 = String.valueOf(Double.parseDouble(UID4PartValues[2]) + Double.parseDouble(UID4PartValues[3]));

            // Version 1 takes the absolute difference of the two pair sums of the UID digits.
            A_ID4_0 = String.valueOf(Math.abs(Double.parseDouble(ID4_1) - Double.parseDouble(ID4_2)));

            pDateTimeNo = "1";
            for (int i = 0; i < 3; i++) {
                String lDateTimePart = DateTimeNo3PartValues[i];
                int lDateTimeNo = Integer.parseInt(pDateTimeNo);
                pDateTimeNo = String.valueOf(lDateTimeNo * Integer.parseInt((lDateTimePart.equals("0")) ? "1" : lDateTimePart));
            }
        } else {
            // Version 2 multiplies the pairs instead: with digits 1, 8, 3, 9 this gives 8 and 27,
            // so A_ID4_0 is 19.
            String ID4_1 = String.valueOf(Integer.parseInt(UID4PartValues[0]) * Integer.parseInt(UID4PartValues[1]));
            String ID4_2 = String.valueOf(Integer.parseInt(UID4PartValues[2]) * Integer.parseInt(UID4PartValues[3]));

            A_ID4_0 = String.valueOf(Math.abs(Integer.parseInt(ID4_1) - Integer.parseInt(ID4_2)));
            Log.d("otpcheck", "utc otp: generate otp v2: B_DateTime3: " + pDateTimeNo);
        }

        A1 = this.MultiplyNos(A_ID4_0, pLastOTP);
        
        Log.d("otpcheck", "utc otp: generate otp: B_DateTime3: " + pDateTimeNo);

        String B1 = this.MultiplyNos(pDateTimeNo, pLastOTP);
        if (this._otpVersion == 1) {
            ReturnData = this.AddWithFixLength(A1, B1, this._otpLength, true);
        } else {
            Log.d("otpcheck", "utc otp: generate otp: DateTime: " + pDateTimeNo);
            // tmpLastNo is the last minute digit and tmpSecondLastNo is the whole two-digit
            // minute, with minute 00 replaced by 7 so it can divide. The checks run in order, so a
            // last digit of 0 takes the first branch; minute 09 takes the second with divisor 9,
            // and minute 07 matches none and leaves A1 and B1 unchanged.
            int tmpLastNo = Integer.parseInt(pDateTimeNo.substring(6, 7));
            int tmpSecondLastNo = Integer.parseInt(pDateTimeNo.substring(5, 7));
            if(tmpSecondLastNo == 0) tmpSecondLastNo = 7;
            Log.d("otpcheck", "utc otp: generate otp v2: tmpLastNo: " + tmpLastNo);
            Log.d("otpcheck", "utc otp: generate otp v2: tmpSecondLastNo: " + tmpSecondLastNo);

            if ((tmpLastNo % 5) == 0) {
                // a = 1st otp_id4/tmpSecondLastNo
                // b = 2nd otp_id4*tmpSecondLastNo
                A1 = MultiplyEachNo(String.valueOf(Integer.parseInt(A1) / tmpSecondLastNo)).replace("-", "");
                B1 = MultiplyEachNo(String.valueOf(Integer.parseInt(B1) * tmpSecondLastNo)).replace("-", "");
            } else if ((tmpLastNo % 3) == 0) {
                // a = 1st otp_id4/tmpSecondLastNo
                // b = 2nd otp_id4/tmpSecondLastNo
                A1 = MultiplyEachNo(String.valueOf(Integer.parseInt(A1) / tmpSecondLastNo)).replace("-", "");
                B1 = MultiplyEachNo(String.valueOf(Integer.parseInt(B1) / tmpSecondLastNo)).replace("-", "");
            } else if ((tmpLastNo % 2) == 0) {
                // a = 1st otp_id4*tmpSecondLastNo
                // b = 2nd otp_id4/tmpSecondLastNo
                A1 = MultiplyEachNo(String.valueOf(Integer.parseInt(A1) * tmpSecondLastNo)).replace("-", "");
                B1 = MultiplyEachNo(String.valueOf(Integer.parseInt(B1) / tmpSecondLastNo)).replace("-", "");
            }
            ReturnData = this.AddWithFixLength(A1, B1, this._otpLength, false);
        }

        return ReturnData;
    }

    /**
     * Formatting the current instant sets the formatter's UTC calendar to it, so minute and day of
     * year are read from that calendar; day 45 at 13:07 gives "0451307".
     */
    public String GenerateDateTimeValue() {
        SimpleDateFormat df = new SimpleDateFormat("HH");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String hourPart = df.format(new Date());
        hourPart = String.format("%02d", Integer.parseInt(hourPart));
        String minPart = String.format("%02d", df.getCalendar().get(Calendar.MINUTE));
        String dayPart = String.format("%03d", df.getCalendar().get(Calendar.DAY_OF_YEAR));

        return dayPart + hourPart + minPart;
    }

    /**
     * Repeats digit summing until the sum has pLength digits; with length 1, "1234" gives 10 and
     * then 1, and "0000" gives 0.
     */
    private String AddEachNo(String pValue, int pLength) {
        String ReturnData = "0";
        int Total = 0;

        while (true) {
            char[] pValueArray = pValue.toCharArray();
            Total = 0;
            for (char lChar : pValueArray) {
                Total += Integer.parseInt(String.valueOf(lChar));
            }

            if (String.valueOf(Total).length() == pLength) {
                ReturnData = String.valueOf(Total);
                break;
            } else {
                pValue = String.valueOf(Total);
            }
        }
        return ReturnData;
    }

    /**
     * Fills one slot per 4 characters, so the input length must be a multiple of 4 and at most 16.
     */
    private String[] AddEachNoSplit(String pValue) {
        String[] ReturnData = new String[4];

        for (int i = 0; i < (pValue.length()); i = i + 4) {
            String part = pValue.substring(i, i + 4);
            ReturnData[(i / 4)] = this.AddEachNo(part, 1);
        }

        return ReturnData;
    }

    /**
     * Multiplies the digits after dropping minus signs, counting each 0 as 1; "1203" gives 1·2·1·3
     * = 6.
     */
    private String MultiplyEachNo(String pValue) {
        String ReturnData = "0";
        int Total = 1;
        pValue = pValue.replace("-", "");
        char[] pValueArray = pValue.toCharArray();
        for (char lChar : pValueArray) {
            Total = Integer.parseInt(this.MultiplyNos(String.valueOf(Total), (lChar == '0') ? "1" : String.valueOf(lChar)));
        }

        ReturnData = String.valueOf(Total);
        return ReturnData;
    }

    /**
     * Minus signs are stripped from both inputs and from the int product, so the result is always
     * written without a sign.
     */
    private String MultiplyNos(String pNo1, String pNo2) {
        String ReturnData = "0";

        pNo1 = pNo1.replace("-", "");
        pNo2 = pNo2.replace("-", "");

        int No1 = Integer.parseInt(pNo1);
        int No2 = Integer.parseInt(pNo2);

        int Total = No1 * No2;

        ReturnData = String.valueOf(Total);
        ReturnData = ReturnData.replace("-", "");

        return ReturnData;
    }

    /**
     * A sum that is too long is cut: version 1 keeps the first pLength digits, while the other
     * branch joins the last three digits with digits 3 to 5. A sum that is too short recurses with
     * that sum and the product of the two inputs until it reaches at least pLength digits. For
     * "12" and "30" the sums go 42, 402, 15522 and then 6093762, which becomes "762" + "376" =
     * "762376".
     */
    private String AddWithFixLength(String pNo1, String pNo2, int pLength, Boolean pFlag) {
        String ReturnData = "0";

        int No1 = Integer.parseInt(pNo1);

        int No2 = Integer.parseInt(pNo2);

        ReturnData = String.valueOf(No1 + No2);
        if (ReturnData.length() > pLength) {
            Log.d("otpcheck", "utc otp: add with fix length: ReturnData length greater than pLength");
            if (pFlag ) {
                ReturnData = ReturnData.substring(0, pLength);
            } else {
                int length1 = ReturnData.length() - (pLength - pLength / 2);
                int length2 = (pLength / 2);

                ReturnData = ReturnData.substring(length1) + ReturnData.substring(length2, length2 + length2);
            }

        } else if (ReturnData.length() < pLength) {
            Log.d("otpcheck", "utc otp: add with fix length: ReturnData length less than pLength: recursive call");
            ReturnData = this.AddWithFixLength(ReturnData, this.MultiplyNos(pNo1, pNo2), pLength, pFlag);
        }

        return ReturnData;
    }

}
