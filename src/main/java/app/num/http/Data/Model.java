/*
 * Plain holder for one device model's series, model, hardware version and variant;
 * GetRequest.setNotification copies each field into the modelList JSON under the same key.
 */
package app.num.http.Data;

public class Model {

    String series;
    String model;
    String hwver;
    String variant;

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getHwver() {
        return hwver;
    }

    public void setHwver(String hwver) {
        this.hwver = hwver;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }
}
