// Stand-in for the payment server: the receipt of a transaction as a PDF, served under Payments.RECEIPT_PATH.
package com.fenvevo.stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the receipt as the plainest PDF there is: one A4 page of text lines in Helvetica, with the
 * cross-reference table that PDF readers look objects up in.
 */
final class ReceiptPdf {

    private ReceiptPdf() {
    }

    /** The receipt's lines, from what the server recorded for the transaction. */
    static byte[] of(Payments.Transaction transaction) {
        List<String> lines = new ArrayList<>();
        lines.add("Stand-in Cafe, merchant " + MerchantAccount.MERCHANT_CODE);
        lines.add("Transaction " + transaction.code);
        lines.add("Amount " + transaction.amount + " " + transaction.currency);
        lines.add("Tip " + transaction.tipAmount + " " + transaction.currency);
        lines.add("VAT " + transaction.vatAmount + " " + transaction.currency);
        lines.add("Paid " + (transaction.paymentType == Payments.PAYMENT_TYPE_CASH ? "in cash"
                : transaction.paymentType == Payments.PAYMENT_TYPE_MOBILE ? "by mobile payment" : "by card"));
        if (transaction.cardLast4Digits != null) {
            lines.add("Card " + transaction.cardType + " **** " + transaction.cardLast4Digits);
        }
        return pdf(lines);
    }

    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 800 Td");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("[\\\\()]", "\\\\$0")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefStart = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xrefStart).append("\n%%EOF\n");
        // One byte a character, so the offsets above are byte offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
