package com.siemens.dirxcommon.crypto;

import java.util.ArrayList;
import java.util.StringTokenizer;

abstract public class BaseCrypter 
{

    // possible algorithms
    final static String NONE = "0";
    final static String TRIPLE_DES = "1";
    final static String RSA = "2";
    final static String B64 = "3";
    final static String RC2 = "4";
    final static String RC4 = "5";
    final static String MD5 = "6";
    final static String SHA = "7";


    // gen. format of the data: { part1:part2:...  } data part  

    /**
     * returns the number of header parts expected
     */
    abstract int getNumberOfTokens ();

    /**
     * process the data header
     */  
    abstract void processHeader (String data) throws CryptoException;

    /**
     * parses the data header. It returns the header parts in a String [].
     * The first part of the Array is the <b>type</b> of the Data.
     * The header parts are taken from behind the '{' and before the '}'.
     * 
     * @param data data to parse.
     */  
    protected String [] parseHeader (String data) throws CryptoException
    {
        if (data.length() == 0)
            throw new CryptoException ("Wrong header format, data is empty!", CryptoException.NO_HEADER);

        if (data.charAt(0) != '{')
            throw new CryptoException ("Wrong header format, expected '{'", CryptoException.NO_HEADER);

        int startPayload = data.indexOf ('}');
        if (startPayload < 0)
            throw new CryptoException ("Wrong header format, expected '}'", CryptoException.HEADER_FORMAT_ERROR);

        String header = data.substring(1,startPayload);

        ArrayList array = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(header,":");
        while (tokens.hasMoreTokens())
            array.add (tokens.nextToken());
        return (String[])array.toArray(new String [array.size()]);
    }

}
