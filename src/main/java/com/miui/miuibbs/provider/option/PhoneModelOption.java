/*
 * Picks the phone model entry that matches the running device. indexOfModel first looks up
 * Build.DEVICE in a fixed map from device names to item keys. If the device is not in the map, it
 * tests a chain of Build flags in a fixed order. If no flag is true, it falls back to the device
 * and model search inherited from FeedbackSelectOption. The chosen key becomes a position in
 * items, which the parent has already sorted by descending key.
 */
package com.miui.miuibbs.provider.option;

import com.miui.miuibbs.util.Build;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneModelOption extends FeedbackSelectOption {

    /**
     * The PHONE_MODEL id as a string; FeedbackSelectOption.format compares it with "optionid" to
     * build this class.
     */
    public static final String ID = String.valueOf(PHONE_MODEL);

    /**
     * Item keys expected in the server's rules for this option; when the chosen key is absent from
     * rules, indexOfModel returns -1.
     */
    private static final String MI_ONE_S = "29";
    private static final String MI_ONE = "12";
    private static final String HONGMI_NOTE_THREE = "78"; // hennessy
    private static final String HONGMI_NOTE_THREE_LTE = "80"; // kenzo
    private static final String HONGMI_NOTE_TWO = "75"; // hermes
    private static final String MI_THREE_TDSCDMA = "43";
    private static final String MI_THREE_CDMA = "52";
    private static final String MI_THREE_WCDMA = "46";
    private static final String MI_TWO = "36";
    private static final String MI_TWO_A = "39";
    private static final String MI_TWO_S = "38";
    private static final String HONGMI_THREE = "79"; // ido
    private static final String HONGMI_THREE_LTE = "62";
    private static final String HONGMI_THREE_TDSCDMA = "65"; // lcsh92_wet_tdd
    private static final String HONGMI_THREE_WCDMA = "55";
    private static final String HONGMI_TWOS_CDMA = "50";
    private static final String HONGMI_TWOS_TDSCDMA = "54";
    private static final String HONGMI_TWOS_WCDMA = "67";
    private static final String HONGMI_TWOS_LTE = "63";
    private static final String HONGMI_TWOX_CDMA = "70";
    private static final String HONGMI_TWOX_TDSCDMA = "68";
    private static final String HONGMI_TWOX_WCDMA = "69";
    private static final String HONGMI_TWO_WCDMA = "48";
    private static final String HONGMI_TWO_TDSCDMA = "42";
    private static final String HONGMI_TWO_A = "72"; // lte26007

    private static final String MI_FOUR_C = "76"; // libra
    private static final String MI_FOUR_CDMA = "60";
    private static final String MI_FOUR_WCDMA = "59";
    private static final String MI_FOUR_LTE_CM = "61";
    private static final String MI_FOUR_LTE_CU = "64";
    private static final String MI_FOUR_LTE_CT = "71";

    private static final String MI_PAD_ONE = "56"; // mocha
    private static final String MI_PAD_TWO = "77"; // latte

    public static final String MI_NOTE_PRO = "73"; // leo
    private static final String MI_NOTE_LTE = "74"; // virgo_lte_ct

    private static final String MI_NOTE = "66"; // virgo

    private static final String MI_FOUR_S = "81"; // aqua

    @SuppressWarnings("serial")
    private static final Map<String, String> phoneModelMap = new HashMap<String, String>() {
        {
            this.put("leo", PhoneModelOption.MI_NOTE_PRO);
            this.put("libra", PhoneModelOption.MI_FOUR_C);
            this.put("virgo", PhoneModelOption.MI_NOTE);
            this.put("aqua", PhoneModelOption.MI_FOUR_S);
            this.put("virgo_lte_ct", PhoneModelOption.MI_NOTE_LTE);
            this.put("mocha", PhoneModelOption.MI_PAD_ONE);
            this.put("latte", PhoneModelOption.MI_PAD_TWO);
            this.put("kenzo", PhoneModelOption.HONGMI_NOTE_THREE_LTE);
            this.put("hennessy", PhoneModelOption.HONGMI_NOTE_THREE);
            this.put("hermes", PhoneModelOption.HONGMI_NOTE_TWO);
            this.put("ido", PhoneModelOption.HONGMI_THREE);
            this.put("lte26007", PhoneModelOption.HONGMI_TWO_A);
        }
    };

    public PhoneModelOption(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Returns the sorted position of the matched item, or -1 when the key is missing or nothing
     * matches. Every branch overwrites the initial 0. Example: if the sorted keys are "80", "79",
     * "78", then device "kenzo" maps to "80" and the result is 0.
     */
    public int indexOfModel() {
        int index = 0;
        final String device = Build.DEVICE;
        if (phoneModelMap.containsKey(device)) {
            index = super.findIndexByKey(phoneModelMap.get(device));
        } else if (Build.IS_MIFOUR) {
            final String model;
            if (Build.IS_MIFOUR_LTE_CM) {
                model = PhoneModelOption.MI_FOUR_LTE_CM;
            } else if (Build.IS_MIFOUR_LTE_CU) {
                model = PhoneModelOption.MI_FOUR_LTE_CU;
            } else if (Build.IS_MIFOUR_LTE_CT) {
                model = PhoneModelOption.MI_FOUR_LTE_CT;
            } else {
                if (Build.IS_MIFOUR_CDMA) {
                    model = PhoneModelOption.MI_FOUR_CDMA;
                } else {
                    model = PhoneModelOption.MI_FOUR_WCDMA;
                }
            }
            index = super.findIndexByKey(model);
        } else if (Build.IS_MITHREE) {
            final String model;
            if (Build.IS_MITHREE_TDSCDMA) {
                model = PhoneModelOption.MI_THREE_TDSCDMA;
            } else {
                if (Build.IS_MITHREE_CDMA) {
                    model = PhoneModelOption.MI_THREE_CDMA;
                } else {
                    model = PhoneModelOption.MI_THREE_WCDMA;
                }
            }
            index = super.findIndexByKey(model);
        } else if (Build.IS_MITWO) {
            final String model;
            if (Build.IS_MI2A) {
                model = PhoneModelOption.MI_TWO_A;
            } else if (Build.DEVICE.startsWith("MI 2S")) {
                model = PhoneModelOption.MI_TWO_S;
            } else {
                model = PhoneModelOption.MI_TWO;
            }
            index = super.findIndexByKey(model);
        } else if (Build.IS_MIONE) {
            final String model;
            if (Build.IS_MI1S) {
                model = PhoneModelOption.MI_ONE_S;
            } else {
                model = PhoneModelOption.MI_ONE;
            }
            index = super.findIndexByKey(model);
        } else if (Build.IS_HONGMI_TWO) {
            final String model;
            if ("HM2013022".equals(Build.DEVICE)) {
                model = PhoneModelOption.HONGMI_TWO_TDSCDMA;
            } else if ("HM2013023".equals(Build.DEVICE)) {
                model = PhoneModelOption.HONGMI_TWO_WCDMA;
            } else if (Build.IS_HONGMI_TWO_S) {
                model = PhoneModelOption.HONGMI_TWOS_TDSCDMA;
            } else {
                model = PhoneModelOption.HONGMI_TWOS_WCDMA;
            }
            index = super.findIndexByKey(model);
        } else if (Build.IS_HONGMI_TWOS_LTE_MTK) {
            index = super.findIndexByKey(PhoneModelOption.HONGMI_TWOS_LTE);
        } else if (Build.IS_HONGMI_TWOX) {
            final String model;
            if (Build.IS_HONGMI_TWOX_CM) {
                model = PhoneModelOption.HONGMI_TWOX_TDSCDMA;
            } else if (Build.IS_HONGMI_TWOX_CT) {
                model = PhoneModelOption.HONGMI_TWOX_CDMA;
            } else {
                model = PhoneModelOption.HONGMI_TWOX_WCDMA;
            }
            index = super.findIndexByKey(model);
        } else if (Build.IS_HONGMI_THREE) {
            final String model;
            if ("lcsh92_wet_tdd".endsWith(Build.DEVICE)) {
                model = PhoneModelOption.HONGMI_THREE_TDSCDMA;
            } else {
                model = PhoneModelOption.HONGMI_THREE_WCDMA;
            }
            index = super.findIndexByKey(model);
        } else if (Build.IS_HONGMI_THREE_LTE) {
            index = super.findIndexByKey(PhoneModelOption.HONGMI_THREE_LTE);
        } else {
            final Item item = super.searchItemByDeviceModel(Build.DEVICE, Build.MODEL);
            index = items.indexOf(item);
        }
        return index;
    }

}
