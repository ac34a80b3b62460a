/*
 * Holds one loan between a lender and a borrower, identified by player UUIDs, with fixed terms set
 * at construction and changeable repayment progress, timing and status. Callers move it through
 * its status values and record collections through the setters. The total owed and the remainder
 * are recomputed on each call from the fixed terms and the amount paid.
 */
package renlaro.loansNow;

import java.util.UUID;

// Clase que representa un préstamo
public class Loan {
    private final UUID id;
    private final UUID lenderId;
    private final UUID borrowerId;
    private final double originalAmount;
    /**
     * Percentage points, not a fraction: 5 means five percent.
     */
    private final double interest; // Porcentaje de interés
    private final long timestamp; // Cuándo se creó la oferta

    private double amountPaid;
    private long lastCollectionTime; // Momento del último cobro
    /**
     * Epoch milliseconds; zero means collection is allowed at any time.
     */
    private long nextAllowedCollectionTime; // Para el cooldown tras un cobro parcial
    private LoanStatus status;

    public Loan(UUID lenderId, UUID borrowerId, double originalAmount, double interest) {
        this.id = UUID.randomUUID();
        this.lenderId = lenderId;
        this.borrowerId = borrowerId;
        this.originalAmount = originalAmount;
        this.interest = interest;
        this.amountPaid = 0;
        this.lastCollectionTime = 0;
        this.nextAllowedCollectionTime = 0;
        // Every new loan starts as an unanswered offer.
        this.status = LoanStatus.PENDING_ACCEPTANCE;
        this.timestamp = System.currentTimeMillis();
    }

    // Getters y Setters
    public UUID getId() { return id; }
    public UUID getLenderId() {
        return lenderId;
    }
    public UUID getBorrowerId(){
        return borrowerId;

    }
    public double getOriginalAmount() {
        return originalAmount;

    }
    public double getInterest() {
        return interest;
    }
    public double getAmountPaid() {
        return amountPaid;

    }
    public void setAmountPaid(double amountPaid) {
        this.amountPaid = amountPaid;

    }
    public long getLastCollectionTime() {
        return lastCollectionTime;
    }
    public void setLastCollectionTime(long lastCollectionTime) {
        this.lastCollectionTime = lastCollectionTime;
    }
    public long getNextAllowedCollectionTime() {
        return nextAllowedCollectionTime;
    }
    public void setNextAllowedCollectionTime(long nextAllowedCollectionTime) {
        this.nextAllowedCollectionTime = nextAllowedCollectionTime;
    }
    public LoanStatus getStatus() {
        return status;
    }
    public void setStatus(LoanStatus status) {
        this.status = status;
    }
    public long getTimestamp() {
        return timestamp;
    }
    // Cálculo total adeudado
    public double getTotalOwed() {
        // Example: 1000 at interest 5 gives 1000 * 1.05 = 1050.
        return originalAmount * (1 + (interest / 100.0));
    }
    public double getRemainingAmount() {
        // Not clamped at zero; after paying 300 of 1050 this returns 750.
        return getTotalOwed() - amountPaid;
    }
    // Enum para el estado del préstamo
    public enum LoanStatus {
        /**
         * Offers begin here; the command moves them to ACTIVE on acceptance, to REJECTED on
         * rejection and to COMPLETED on a full collection.
         */
        PENDING_ACCEPTANCE,
        ACTIVE,
        COMPLETED,
        REJECTED
    }
}
