/*
 * Declares the callbacks for payment outcomes. Each method takes an int type code from the TYPE_
 * constants, which run from 0 to 19, plus free-form arguments. A NAME_ string is declared for each
 * code, so a payment channel can be logged or matched by name.
 */
package com.h.a.z.u.f;

public interface IPaymentResult {
    int TYPE_CHECKOUT = 0;

    int TYPE_TELCOM = 1;

    int TYPE_CHINAMOBILE = 2;

    int TYPE_FORTUMO = 3;

    int TYPE_MM = 4;

    int TYPE_JOYMENG = 5;

    int TYPE_CHINAUNICOM = 6;

    int TYPE_QQ = 7;

    int TYPE_BAIDU = 8;

    int TYPE_NIBIRU = 9;

    int TYPE_XIAOMI = 10;

    int TYPE_TELCOM_UNIPAY = 11;

    int TYPE_CHINAUNICOM_UNIPAY = 12;

    int TYPE_DKMM = 13;

    int TYPE_DKCM = 14;

    int TYPE_SKY = 15;

    int TYPE_360 = 16;

    int TYPE_UC = 17;

    int TYPE_KUGOU = 18;

    int TYPE_ISY = 19;

    String NAME_CHECKOUT = "CHECKOUT";

    String NAME_TELCOM = "CT";

    String NAME_CHINAMOBILE = "CM";

    String NAME_FORTUMO = "FORTUMO";

    String NAME_MM = "MM";

    String NAME_JOYMENG = "JOYMENG";

    String NAME_CHINAUNICOM = "CU";

    String NAME_QQ = "QQ";

    String NAME_BAIDU = "BAIDU";

    String NAME_NIBIRU = "NIBIRU";

    String NAME_XIAOMI = "XIAOMI";

    String NAME_TELCOM_UNIPAY = "CT_UNIPAY";

    String NAME_CHINAUNICOM_UNIPAY = "CU_UNIPAY";

    String NAME_DKMM = "DKMM";

    String NAME_DKCM = "DKCM";

    String NAME_SKY = "SKY";

    String NAME_360 = "360";

    String NAME_UC = "UC";

    String NAME_KUGOU = "KG";

    String NAME_ISY = "ISY";

    /**
     * Called when a payment on the channel given by type succeeds; what args holds is decided by
     * the caller.
     */
    void onSuccess(int type, Object... args);

    void onFailure(int type, Object... args);

    void onCancel(int type, Object... args);

    void onTimesOut(int type, Object... args);
}
