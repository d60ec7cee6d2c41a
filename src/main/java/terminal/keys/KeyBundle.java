/*
 * Parses a terminal response holding bracketed key entries into two lists, one of DUKPT-style
 * entries and one of 3DES-style entries, and renders them back as JSON. The constructor is the
 * only place the lists are filled. It scans each [ ... ] group, sorts it by whether it mentions a
 * KSN, and pulls tagged values out with the shared patterns. The inner key classes hold the
 * extracted strings, compare by value, and each build a JSON object that the bundle's toString
 * gathers into arrays. The bundle's equality and hashing follow list order, since they delegate to
 * List.equals and List.hashCode.
 */
package terminal.keys;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.cardreader.sdk.log.AppLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyBundle {
    public static String logTag() {
        return "e";
    }

    /**
     * The match is lazy, so "[A][B]" yields two groups, "A" and "B", rather than one spanning
     * both. A closing bracket inside an entry ends that entry early.
     */
    public static final Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");
    /**
     * Each tag pattern uses a lookbehind for the tag with an optional colon and takes the shortest
     * text up to the next semicolon. So "KYN:ABC;" and "KYNABC;" both give "ABC", and a value with
     * no trailing semicolon is not matched at all.
     */
    public static final Pattern kynPattern = Pattern.compile("(?<=KYN:?).*?(?=;)");
    public static final Pattern ksnPattern = Pattern.compile("(?<=KSN:?).*?(?=;)");
    public static final Pattern cpdPattern = Pattern.compile("(?<=CPD:?).*?(?=;)");
    public static final Pattern kcvPattern = Pattern.compile("(?<=KCV:?).*?(?=;)");

    public List<DukptKey> dukptKeys;
    public List<TdesKey> tdesKeys;

    public KeyBundle(byte[] responseData) {
        // The bytes are decoded with the platform default charset; an empty response yields two
        // empty lists.
        String stringData = new String(responseData);

        dukptKeys = new ArrayList<>();
        tdesKeys = new ArrayList<>();

        // Each key is a bracketed entry; entries carrying a KSN are DUKPT keys, the rest are 3DES keys
        Matcher bracketMatcher = bracketPattern.matcher(stringData);
        while (bracketMatcher.find()) {
            String keyString = bracketMatcher.group(1);

            // This test is case-insensitive, but the matchers below run on the upper-cased entry,
            // so extracted values come back upper-cased. For "[kyn:a1;ksn:ff01;cpd:9c;]" this
            // branch gives keyName "A1", ksn "FF01" and encryptedValue "9C".
            if (keyString.toLowerCase().contains("ksn")) {
                DukptKey key = new DukptKey();

                Matcher kynMatcher = kynPattern.matcher(keyString.toUpperCase());
                if (kynMatcher.find()) {
                    key.setKeyName(kynMatcher.group());
                }

                Matcher ksnMatcher = ksnPattern.matcher(keyString.toUpperCase());
                if (ksnMatcher.find()) {
                    key.ksn = ksnMatcher.group();
                }

                Matcher cpdMatcher = cpdPattern.matcher(keyString.toUpperCase());
                if (cpdMatcher.find()) {
                    key.encryptedValue = cpdMatcher.group();
                }

                // An entry whose tags all failed to match, such as "[ksn]" with no semicolon, is
                // dropped rather than stored as an empty key.
                if (key.keyName != null || key.ksn != null || key.encryptedValue != null) {
                    dukptKeys.add(key);
                }
            } else {
                TdesKey key = new TdesKey();

                Matcher kynMatcher = kynPattern.matcher(keyString.toUpperCase());
                if (kynMatcher.find()) {
                    key.setKeyName(kynMatcher.group());
                }

                Matcher kcvMatcher = kcvPattern.matcher(keyString.toUpperCase());
                if (kcvMatcher.find()) {
                    key.kcv = kcvMatcher.group();
                }

                // The same rule applies to 3DES entries: "[KCV:12AB;]" is kept with only kcv set,
                // while a bracket with neither tag is skipped.
                if (key.kcv != null || key.keyName != null) {
                    tdesKeys.add(key);
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyBundle)) return false;
        KeyBundle that = (KeyBundle) o;
        // Comparison is order-sensitive, so the same keys parsed in a different order make two
        // bundles unequal.
        if (dukptKeys != null ? !dukptKeys.equals(that.dukptKeys) : that.dukptKeys != null)
            return false;
        return tdesKeys != null ? tdesKeys.equals(that.tdesKeys) : that.tdesKeys == null;
    }

    @Override
	public int hashCode() {
        // Combines the two list hashes with the 31 multiplier, which keeps the hash in step with
        // equals.
        int result = dukptKeys != null ? dukptKeys.hashCode() : 0;
        result = 31 * result + (tdesKeys != null ? tdesKeys.hashCode() : 0);
        return result;
    }

	@Override
	public String toString() {
		JSONObject result = new JSONObject();
		JSONArray dukptKeysJson = new JSONArray();
		JSONArray tdesKeysJson = new JSONArray();

		try {
			// Empty lists are left out entirely, so a bundle with no keys prints as "{}".
			if (dukptKeys.size() > 0) {
				for (DukptKey key : dukptKeys) {
					dukptKeysJson.put(key.toJson());
				}

				result.put("dukpt_keys", dukptKeysJson);
			}

			if (tdesKeys.size() > 0) {
				for (TdesKey key : tdesKeys) {
					tdesKeysJson.put(key.toJson());
				}

				result.put("3des_keys", tdesKeysJson);
			}
		} catch (JSONException e) {
			AppLog.log(logTag(), e);
		}

		// Every call logs the full JSON, so printing a bundle also writes its key names, KSNs and
		// encrypted values to the app log.
		AppLog.log(logTag(), result.toString());

		return result.toString();
	}

    /**
     * This class is non-static, so each entry belongs to an enclosing KeyBundle instance. Equality
     * here rests on the name alone plus the exact runtime class.
     */
    public class KeyEntry {
        public String keyName;

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Using getClass rather than instanceof keeps a DukptKey and a TdesKey with the same
            // name from being equal.
            if (o == null || getClass() != o.getClass()) return false;

            KeyEntry that = (KeyEntry) o;

            return keyName != null ? keyName.equals(that.keyName) : that.keyName == null;
        }

        @Override
        public int hashCode() {
            return keyName != null ? keyName.hashCode() : 0;
        }
    }

    public class DukptKey extends KeyEntry {
        public String ksn;
        public String encryptedValue;
		/**
		 * Only non-null fields are written, so a key with just a KSN gives {"ksn": ...}.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				if (keyName != null) {
					json.put("key_name", keyName);
				}
				if (ksn != null) {
					json.put("ksn", ksn);
				}
				if (encryptedValue != null) {
					json.put("encrypted_value", encryptedValue);
				}
			} catch (JSONException e) {
				AppLog.log(logTag(), e);
			}
			return json;
		}

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            DukptKey dukptKey = (DukptKey) o;

            if (ksn != null ? !ksn.equals(dukptKey.ksn) : dukptKey.ksn != null) {
                return false;
            }

            return encryptedValue != null ? encryptedValue.equals(dukptKey.encryptedValue) : dukptKey.encryptedValue == null;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (ksn != null ? ksn.hashCode() : 0);
            result = 31 * result + (encryptedValue != null ? encryptedValue.hashCode() : 0);
            return result;
        }
    }

    public class TdesKey extends KeyEntry {
        public String kcv;
		/**
		 * Mirrors DukptKey.toJson but writes only the key_name and kcv fields, again skipping
		 * nulls.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				if (keyName != null) {
					json.put("key_name", keyName);
				}
				if (kcv != null) {
					json.put("kcv", kcv);
				}
			} catch (JSONException e) {
				AppLog.log(logTag(), e);
			}
			return json;
		}

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            TdesKey tdesKey = (TdesKey) o;

            return kcv != null ? kcv.equals(tdesKey.kcv) : tdesKey.kcv == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (kcv != null ? kcv.hashCode() : 0);
            return result;
        }
    }
}
