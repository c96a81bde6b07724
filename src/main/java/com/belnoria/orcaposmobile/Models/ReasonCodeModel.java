package com.belnoria.orcaposmobile.Models;

/**
 * The return reason chosen for one item number and selected unit of a catalog. Kept as a plain
 * Java class because its callers use the getter and setter form.
 */
public class ReasonCodeModel {

    public static class ReasonCode {
        private String itemNo;
        private String selectedUnit;
        private String returnReasonCode;

        public String getItemNo() {
            return itemNo;
        }

        public void setItemNo(String itemNo) {
            this.itemNo = itemNo;
        }

        public String getSelectedUnit() {
            return selectedUnit;
        }

        public void setSelectedUnit(String selectedUnit) {
            this.selectedUnit = selectedUnit;
        }

        public String getReturnReasonCode() {
            return returnReasonCode;
        }

        public void setReturnReasonCode(String returnReasonCode) {
            this.returnReasonCode = returnReasonCode;
        }
    }
}
