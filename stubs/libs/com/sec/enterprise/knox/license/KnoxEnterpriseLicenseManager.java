// Stand-in for the Samsung Knox SDK's older licence class: its presence is what MdmHelper.isKnoxSupported looks for, so this device counts as a Samsung device with Knox.
package com.sec.enterprise.knox.license;

public class KnoxEnterpriseLicenseManager {
}
