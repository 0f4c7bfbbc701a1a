/* Stand-in for the platform's API (stubs/): bill status, A saved, B submitted, C audited. */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
