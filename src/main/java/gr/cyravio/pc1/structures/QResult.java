/*
 * Carries one result record as strings for data, value, current and old price, category, developer
 * and link id, plus a flag marking it as a category. Each field has a getter and setter pair with
 * no checks, so the strings stay null until set.
 */
package gr.cyravio.pc1.structures;

public class QResult {
    private String qData;
    private String qValue;
    /**
     * Prices are kept as text, with no numeric parsing here.
     */
    private String qPrice;
    private String qPriceOld;
    private String qCategory;
    private String qDeveloper;
    private String linkid;
   /**
    * Starts false, so a record counts as a non-category until setIsCategory(true) is called.
    */
   private boolean isCategory=false;

    public QResult() {

    }

    public String getqData() {
        return qData;
    }

    public void setqData(String qData) {
        this.qData = qData;
    }

    public String getqValue() {
        return qValue;
    }

    public void setqValue(String qValue) {
        this.qValue = qValue;
    }

    public String getqPrice() {
        return qPrice;
    }

    public void setqPrice(String qPrice) {
        this.qPrice = qPrice;
    }

    public String getqPriceOld() {
        return qPriceOld;
    }

    public void setqPriceOld(String qPriceOld) {
        this.qPriceOld = qPriceOld;
    }

    public String getqCategory() {
        return qCategory;
    }

    public void setqCategory(String qCategory) {
        this.qCategory = qCategory;
    }
    public String getqDeveloper() {
        return qDeveloper;
    }

    public void setqDeveloper(String qDeveloper) {
        this.qDeveloper = qDeveloper;
    }

    public boolean isCategory() {
        return isCategory;
    }

    public void setIsCategory(boolean category) {
        isCategory = category;
    }

    public String getLinkid() {
        return linkid;
    }

    public void setLinkid(String linkid) {
        this.linkid = linkid;
    }
}
