/*
 * Holds the version and identity strings a terminal reports, including single boot and control
 * file versions and lists of user and parameter file versions. Fields are public and also have
 * setters. The nested Builder starts a fresh instance with only the hardware type set, and it can
 * turn raw version strings into FileVersion lists via FileVersion.parse. The private constructor
 * copies every field from a builder's instance into a new object. Equality treats the two
 * file-version lists as unordered collections, hashCode hashes them as sets to stay consistent,
 * and toString renders the set fields as a JSON object.
 */
package terminal.keys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TerminalVersions implements Serializable {
    public FileVersion bootFileVersion;
    public List<FileVersion> userFileVersions;
    public String hardwareType;
    public FileVersion controlFileVersion;
    public String keyVersion;
    public List<FileVersion> parameterFileVersions;
    public String pedVersion;
    public String emvKernelVersion;
    public String fontFileVersion;
    public String productSerialNumber;
    public String bluetoothMacAddress;

    public static class Builder {
        /**
         * This is the instance under construction; callers fill it through its setters or public
         * fields before it is copied.
         */
        public TerminalVersions info = new TerminalVersions();

        public Builder(final String hardwareType) {
            info.setHardwareType(hardwareType);
        }

        /**
         * The result is sized to the input and keeps input order, calling FileVersion.parse once
         * per string. A null list throws NullPointerException when its size is read, and an empty
         * list gives an empty result.
         */
        public final ArrayList<FileVersion> parseFileVersions(final List<String> rawFileVersions) {
            ArrayList<FileVersion> rv = new ArrayList<FileVersion>(rawFileVersions.size());

            for (final String raw : rawFileVersions) {
                rv.add(FileVersion.parse(raw));
            }

            return rv;
        }
    }

    public TerminalVersions() {
    }

    /**
     * References are copied, not list contents, so the new object and the builder's instance share
     * the same FileVersion lists.
     */
    private TerminalVersions(final Builder builder) {
        setHardwareType(builder.info.hardwareType);
        setBootFileVersion(builder.info.bootFileVersion);
        setControlFileVersion(builder.info.controlFileVersion);
        setUserFileVersions(builder.info.userFileVersions);
        setParameterFileVersions(builder.info.parameterFileVersions);
        setKeyVersion(builder.info.keyVersion);
        setPedVersion(builder.info.pedVersion);
        setFontFileVersion(builder.info.fontFileVersion);
        setProductSerialNumber(builder.info.productSerialNumber);
        setBluetoothMacAddress(builder.info.bluetoothMacAddress);
        setEmvKernelVersion(builder.info.emvKernelVersion);
    }

    /**
     * Each setter assigns its argument as is, including null or the caller's own list instance.
     */
    public final void setBootFileVersion(final FileVersion bootFileVersion) {
        this.bootFileVersion = bootFileVersion;
    }

    public final void setHardwareType(final String hardwareType) {
        this.hardwareType = hardwareType;
    }

    public final void setUserFileVersions(final List<FileVersion> userFileVersions) {
        this.userFileVersions = userFileVersions;
    }

    public final void setControlFileVersion(final FileVersion controlFileVersion) {
        this.controlFileVersion = controlFileVersion;
    }

    public final void setKeyVersion(final String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public final void setParameterFileVersions(final List<FileVersion> parameterFileVersions) {
        this.parameterFileVersions = parameterFileVersions;
    }

    public final void setPedVersion(final String pedVersion) {
        this.pedVersion = pedVersion;
    }

    public final void setFontFileVersion(final String fontFileVersion) {
        this.fontFileVersion = fontFileVersion;
    }

    public final void setProductSerialNumber(final String productSerialNumber) {
        this.productSerialNumber = productSerialNumber;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        final TerminalVersions other = (TerminalVersions) o;

        // Each scalar field follows the same pattern: two nulls match, a null against a value does
        // not, and otherwise String or FileVersion equals decides.
        if (bluetoothMacAddress == null) {
            if (other.bluetoothMacAddress != null) {
                return false;
            }
        } else if (!bluetoothMacAddress.equals(other.bluetoothMacAddress)) {
            return false;
        }

        if (bootFileVersion == null) {
            if (other.bootFileVersion != null) {
                return false;
            }
        } else if (!bootFileVersion.equals(other.bootFileVersion)) {
            return false;
        }

        if (controlFileVersion == null) {
            if (other.controlFileVersion != null) {
                return false;
            }
        } else if (!controlFileVersion.equals(other.controlFileVersion)) {
            return false;
        }

        if (emvKernelVersion == null) {
            if (other.emvKernelVersion != null) {
                return false;
            }
        } else if (!emvKernelVersion.equals(other.emvKernelVersion)) {
            return false;
        }

        if (fontFileVersion == null) {
            if (other.fontFileVersion != null) {
                return false;
            }
        } else if (!fontFileVersion.equals(other.fontFileVersion)) {
            return false;
        }

        if (hardwareType == null) {
            if (other.hardwareType != null) {
                return false;
            }
        } else if (!hardwareType.equals(other.hardwareType)) {
            return false;
        }

        if (keyVersion == null) {
            if (other.keyVersion != null) {
                return false;
            }
        } else if (!keyVersion.equals(other.keyVersion)) {
            return false;
        }

        // The list fields are compared by mutual containsAll, so order and repeats are ignored.
        // For example, [a, b] equals [b, a, a], but [a, b] does not equal [a]. A null list equals
        // only a null list.
        if (parameterFileVersions == null) {
            if (other.parameterFileVersions != null) {
                return false;
            }
        } else if ((other.parameterFileVersions == null)
                || (!parameterFileVersions.containsAll(other.parameterFileVersions))
                || (!other.parameterFileVersions.containsAll(parameterFileVersions))) {
            return false;
        }

        if (pedVersion == null) {
            if (other.pedVersion != null) {
                return false;
            }
        } else if (!pedVersion.equals(other.pedVersion)) {
            return false;
        }

        if (productSerialNumber == null) {
            if (other.productSerialNumber != null) {
                return false;
            }
        } else if (!productSerialNumber.equals(other.productSerialNumber)) {
            return false;
        }

        // User file versions get the same unordered comparison as parameter file versions.
        if (userFileVersions == null) {
            if (other.userFileVersions != null) {
                return false;
            }
        } else if ((other.userFileVersions == null)
                || (!userFileVersions.containsAll(other.userFileVersions))
                || (!other.userFileVersions.containsAll(userFileVersions))) {
            return false;
        }

        return true;
    }

    public final void setBluetoothMacAddress(final String bluetoothMacAddress) {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    public final void setEmvKernelVersion(final String emvKernelVersion) {
        this.emvKernelVersion = emvKernelVersion;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are folded in a fixed order with 31 as the multiplier, and a null field adds 0.
        result = prime * result + ((bluetoothMacAddress == null) ? 0 : bluetoothMacAddress.hashCode());
        result = prime * result + ((bootFileVersion == null) ? 0 : bootFileVersion.hashCode());
        result = prime * result + ((controlFileVersion == null) ? 0 : controlFileVersion.hashCode());
        result = prime * result + ((emvKernelVersion == null) ? 0 : emvKernelVersion.hashCode());
        result = prime * result + ((fontFileVersion == null) ? 0 : fontFileVersion.hashCode());
        result = prime * result + ((hardwareType == null) ? 0 : hardwareType.hashCode());
        result = prime * result + ((keyVersion == null) ? 0 : keyVersion.hashCode());
        // Hashing the list through a HashSet drops order and duplicates to match equals. For
        // example, [a, b] and [b, a, a] both hash as the set {a, b}, so objects that compare equal
        // get equal hashes.
        result = prime * result + ((parameterFileVersions == null) ? 0 : new HashSet<FileVersion>(parameterFileVersions).hashCode());
        result = prime * result + ((pedVersion == null) ? 0 : pedVersion.hashCode());
        result = prime * result + ((productSerialNumber == null) ? 0 : productSerialNumber.hashCode());
        result = prime * result + ((userFileVersions == null) ? 0 : new HashSet<FileVersion>(userFileVersions).hashCode());
        return result;
    }

    @Override
    public String toString() {
        JSONObject rv = new JSONObject();

        try {
            // Null strings are skipped, so only values that were actually set appear as keys.
            if (emvKernelVersion != null) {
                rv.put("emv_kernel_version", emvKernelVersion);
            }
            if (hardwareType != null) {
                rv.put("hardware_type", hardwareType);
            }
            if (pedVersion != null) {
                rv.put("ped_version", pedVersion);
            }
            if (keyVersion != null) {
                rv.put("key_version", keyVersion);
            }
            if (fontFileVersion != null) {
                rv.put("font_file_version", fontFileVersion);
            }
            if (productSerialNumber != null) {
                rv.put("product_serial_number", productSerialNumber);
            }
            if (bluetoothMacAddress != null) {
                rv.put("bluetooth_mac_address", bluetoothMacAddress);
            }

            if (bootFileVersion != null) {
                // This relies on FileVersion.toString producing JSON object text. If it does not,
                // the JSONException stops the remaining keys from being added, and the partial
                // object is returned.
                rv.put("boot_file_version", new JSONObject(bootFileVersion.toString()));
            }
            if (controlFileVersion != null) {
                rv.put("control_file_version", new JSONObject(controlFileVersion.toString()));
            }

            // Null entries are skipped, and the array is added only when at least one entry
            // remains; the key used is the singular user_file_version.
            if ((userFileVersions != null) && (userFileVersions.size() != 0)) {
                JSONArray userFilesJson = new JSONArray();
                for (final FileVersion uf : userFileVersions) {
                    if (uf != null) {
                        userFilesJson.put(new JSONObject(uf.toString()));
                    }
                }
                if (userFilesJson.length() != 0) {
                    rv.put("user_file_version", userFilesJson);
                }
            }

            // Parameter files get the same handling as user files, under the key
            // parameter_file_version.
            if ((parameterFileVersions != null) && (parameterFileVersions.size() != 0)) {
                final JSONArray paramFilesJson = new JSONArray();
                for (final FileVersion pf : parameterFileVersions) {
                    if (pf != null) {
                        paramFilesJson.put(new JSONObject(pf.toString()));
                    }
                }
                if (paramFilesJson.length() != 0) {
                    rv.put("parameter_file_version", paramFilesJson);
                }
            }
        } catch (final JSONException e) {
            // The error is printed to standard error rather than the app log, and any keys already
            // put are still returned.
            e.printStackTrace();
        }

        return rv.toString();
    }
}
