package com.siemens.dirxcommon.ldap;

import java.util.ArrayList;

/**
 * Splits a distinguished name into its relative names and joins them again.
 */
public class LdapDN
{

    /**
     * Returns the relative names of the given dn, split at the separating commas (not at a comma
     * inside double quotes or after a backslash) and trimmed, or null for an empty dn or a part
     * without '='.
     */
    public static String[] getRDNs(String dn)
    {
        if (dn == null || dn.trim().length() == 0)
            return null;

        ArrayList<String> rdns = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= dn.length(); i++)
        {
            char c = i < dn.length() ? dn.charAt(i) : ',';
            if (c == '\\' && i + 1 < dn.length())
                i++;
            else if (c == '"')
                quoted = !quoted;
            else if (c == ',' && !quoted)
            {
                String rdn = dn.substring(start, i).trim();
                if (rdn.indexOf('=') < 0)
                    return null;
                rdns.add(rdn);
                start = i + 1;
            }
        }
        return rdns.toArray(new String[rdns.size()]);
    }

    /**
     * Joins the relative names with ','.
     */
    public static String makeDN(String[] rdns)
    {
        return String.join(",", rdns);
    }
}
