// Stand-in for the payment server: checkouts, transactions, receipts and the transaction gateway.
package com.fenvevo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Creates a transaction for each checkout, with its amount computed from the order, and moves it
 * through its statuses as the payment goes on. Receipts, SMS and logs the SDK
 * sends are recorded for tests to look at.
 */
public class Payments {

    /**
     * The approval rule: a card or mobile payment whose total has 13 cents (e.g. 10.13) is
     * declined; every other one is approved. Cash is always accepted.
     */
    public static final int DECLINED_CENTS = 13;

    /** Payment type codes, as served in the checkout flow's "payment_types". */
    public static final int PAYMENT_TYPE_CASH = 1;
    public static final int PAYMENT_TYPE_CARD = 2;
    public static final int PAYMENT_TYPE_MOBILE = 8;

    /** Transaction status codes, as the SDK's TransactionStatus reads them. */
    public static final int STATUS_PENDING = 10;
    public static final int STATUS_SUCCESSFUL = 11;
    public static final int STATUS_FAILED = 20;
    public static final int STATUS_CUSTOMER_ENTRY_PENDING = 30;
    public static final int STATUS_CUSTOMER_ENTRY_CANCELLED = 33;

    /** Mobile payment links are served under this path; POSTing to one pays it. */
    public static final String PAYMENT_LINK_PATH = "/pay/";

    /** Readers reporting an older firmware version are offered this one: 1.1.0, as a PIN+ counts it. */
    public static final int LATEST_FIRMWARE_VSN_INT = 10100;

    /** The gateway serves firmware files under this path. */
    public static final String FIRMWARE_PATH = "/firmware/";

    /** The API serves each successful transaction's receipt as a PDF under this path. */
    public static final String RECEIPT_PATH = "/receipts/";

    /** The gateway path of Stone terminal payments, whose terminal reads the card itself. */
    static final String STONE_PATH = "pax-stone";

    /** The gateway path of PIN+ payments, whose reader takes the server's messages as protected frames. */
    static final String PINPLUS_PATH = "pinplus";

    /** The steps of a payment with an EMV reader. */
    static final String EMV_WAITING_FOR_CARD = "waiting_for_card";
    static final String EMV_READING = "reading";
    static final String EMV_SIGNING = "signing";
    static final String EMV_SELECTING_APPLICATION = "selecting_application";

    /** The gateway's app name for continued checkouts. */
    static final String GATEWAY_APP = "stand-in-gateway";

    private final StandInServer mServer;
    private final KeyPair mCardKeyPair;
    private final List<Transaction> mTransactions = new ArrayList<>();
    private final List<JsonObject> mReceipts = new ArrayList<>();
    private final List<JsonObject> mSmsMessages = new ArrayList<>();
    private final List<JsonObject> mLogs = new ArrayList<>();
    private int mNextTransactionId = 1001;

    /** One transaction as the server records it. */
    public static final class Transaction {
        public final int id;
        public final String code;
        public final String clientTransactionId;
        public final String foreignTransactionId;
        public final int paymentType;
        public final BigDecimal amount;
        public final BigDecimal tipAmount;
        public final BigDecimal vatAmount;
        public final String currency;
        /** The order's lines: {"name", "price", "quantity"}. */
        public final JsonArray products;
        public final Integer installments;
        /** When the checkout was created, in milliseconds since the epoch. */
        public final long createdAt = System.currentTimeMillis();
        /** How the card was read: "none" (cash), "chip", "manual_entry" or "customer_entry". */
        public String entryMode;
        public String cardLast4Digits;
        public String cardType;
        public int status;
        /** The status the SDK confirmed with confirmCheckout, or null. */
        public Integer confirmedStatus;
        public JsonObject signature;
        /** The gateway checkout id for payments continued on the transaction gateway. */
        public String gatewayCheckoutId;
        /** Where an EMV reader payment stands: EMV_WAITING_FOR_CARD, EMV_READING or EMV_SIGNING. */
        String emvStage;
        /** A chip & signature reader (one that reports its card with "insert_card") needs a signature. */
        boolean signatureRequired;
        /** The gateway path the reader payment runs on, without the leading slash. */
        String readerPath;
        /** The sequence number of the last protected frame sent to a PIN+ reader; null for other readers. */
        Integer protectedSequence;
        /** The payment applications the card offered, when it offered more than one. */
        List<String> applications;
        /** The payment application the cardholder picked, or null. */
        public String application;

        Transaction(int id, String code, String clientTransactionId, String foreignTransactionId, int paymentType,
                    BigDecimal amount, BigDecimal tipAmount, BigDecimal vatAmount, String currency,
                    JsonArray products, Integer installments) {
            this.id = id;
            this.code = code;
            this.clientTransactionId = clientTransactionId;
            this.foreignTransactionId = foreignTransactionId;
            this.paymentType = paymentType;
            this.amount = amount;
            this.tipAmount = tipAmount;
            this.vatAmount = vatAmount;
            this.currency = currency;
            this.products = products;
            this.installments = installments;
        }

        public boolean isFinal() {
            return status == STATUS_SUCCESSFUL || status == STATUS_FAILED || status == STATUS_CUSTOMER_ENTRY_CANCELLED;
        }
    }

    Payments(StandInServer server) {
        mServer = server;
        mCardKeyPair = newKeyPair();
    }

    // ------ API -------------------------------------------------------------------------------

    synchronized JsonElement apiCall(String method, JsonObject params) throws RpcError {
        switch (method) {
            case "checkout_flow":
                checkAffiliate(params);
                checkCurrency(params);
                return Screens.checkoutFlow(mServer.getMerchant(), getCardPublicKey(), lastTransaction(),
                        mServer.getApiUrl() + Screens.TUTORIAL_PATH.substring(1));
            case "checkout":
                return checkout(params);
            case "confirmCheckout":
                transactionById(Json.integer(params, "transaction_id", 0)).confirmedStatus = Json.integer(params, "status", 0);
                return new JsonPrimitive(true);
            case "cancelCheckout":
                return cancel(transactionById(Json.integer(params, "transaction_id", 0)));
            case "getTransactionStatus":
                return transactionStatus(Json.string(params, "client_transaction_id"));
            case "requestReceipt":
                return requestReceipt(params);
            case "sendCheckoutSms":
                return sendSms(params);
            case "log":
                mLogs.add(params.deepCopy());
                return new JsonPrimitive(true);
            case "updateMerchantTutorial":
                mServer.getMerchant().updateTutorial(params);
                return new JsonPrimitive(true);
            default:
                throw new RpcError(RpcError.CODE_UNKNOWN_METHOD, "Unknown method " + method + ".", "general");
        }
    }

    /**
     * Creates the transaction for a checkout, priced from its order. Cash is paid at once, and so
     * is a card read by a chip & signature reader (the approval rule decides); a mobile payment
     * waits for its link to be paid; any other card payment waits for its "start" on the gateway.
     */
    private JsonObject checkout(JsonObject params) throws RpcError {
        String foreignTransactionId = checkAffiliate(params);
        checkCurrency(params);
        JsonObject card = Json.object(params, "card");
        int paymentType = Json.integer(params, "payment_type", PAYMENT_TYPE_CARD);
        if (paymentType != PAYMENT_TYPE_CASH && paymentType != PAYMENT_TYPE_CARD && paymentType != PAYMENT_TYPE_MOBILE) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown payment type.", "payment");
        }

        Order order = new Order(mServer.getMerchant(), mServer.getCatalogue(), params);
        int id = mNextTransactionId++;
        Transaction transaction = new Transaction(id, String.format("TSTAND%05d", id), Json.string(params, "client_transaction_id"),
                foreignTransactionId, paymentType, order.total(), order.tip(), order.vat(), MerchantAccount.CURRENCY,
                order.products(), installments(params));
        transaction.signature = Json.object(params, "signature");
        mTransactions.add(transaction);

        boolean requiresKey = params.has("requires_key") && params.get("requires_key").getAsBoolean();
        if (paymentType == PAYMENT_TYPE_CASH) {
            transaction.entryMode = "none";
            transaction.status = STATUS_SUCCESSFUL;
        } else if (paymentType == PAYMENT_TYPE_MOBILE) {
            transaction.entryMode = "customer_entry";
            transaction.status = STATUS_CUSTOMER_ENTRY_PENDING;
        } else if (card != null && !requiresKey) {
            // A card read by a chip & signature reader: paid now.
            transaction.entryMode = "chip";
            readCard(transaction, Json.string(card, "track2"));
            decide(transaction);
        } else {
            // Continued on the gateway with "start".
            transaction.status = STATUS_PENDING;
            transaction.gatewayCheckoutId = "CHK" + id;
            if (card != null) {
                transaction.entryMode = "chip";
                readCard(transaction, Json.string(card, "track2"));
            }
        }

        JsonObject result = result(transaction);
        if (transaction.gatewayCheckoutId != null && !transaction.isFinal()) {
            JsonObject checkout = new JsonObject();
            checkout.addProperty("app", GATEWAY_APP);
            checkout.addProperty("id", transaction.gatewayCheckoutId);
            result.add("checkout", checkout);
        }
        return result;
    }

    /**
     * An API caller's affiliate block must carry the merchant's key and a foreign transaction id
     * that no earlier payment was made with. Returns that id, or null.
     */
    private String checkAffiliate(JsonObject params) throws RpcError {
        JsonObject affiliate = Json.object(params, "affiliate");
        if (affiliate == null) {
            return null;
        }
        mServer.getMerchant().checkAffiliateKey(Json.string(affiliate, "key"));
        String foreignTransactionId = Json.string(affiliate, "foreign_transaction_id");
        for (Transaction transaction : mTransactions) {
            if (foreignTransactionId != null && foreignTransactionId.equals(transaction.foreignTransactionId)
                    && transaction.status == STATUS_SUCCESSFUL) {
                throw new RpcError(RpcError.CODE_DUPLICATE_FOREIGN_TRANSACTION_ID, "Duplicate foreign transaction ID.", "payment");
            }
        }
        return foreignTransactionId;
    }

    private static void checkCurrency(JsonObject params) throws RpcError {
        String currency = Json.string(params, "currency");
        if (currency != null && !MerchantAccount.CURRENCY.equalsIgnoreCase(currency)) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Currency does not match the merchant's.", "payment");
        }
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Card details typed in by hand, as the SDK sends them to "start": RSA-encrypted with the
     * public key of the manual entry screen, then Base64.
     */
    private String decryptCardDetails(String base64) throws RpcError {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, mCardKeyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Card details cannot be decrypted.", "payment");
        }
    }

    /** The public key the SDK encrypts typed-in card details with, X.509 in Base64. */
    String getCardPublicKey() {
        return Base64.getEncoder().encodeToString(mCardKeyPair.getPublic().getEncoded());
    }

    private static Integer installments(JsonObject params) {
        String installments = Json.string(params, "installments");
        return installments == null ? null : new BigDecimal(installments).intValue();
    }

    /** Takes the card's last four digits and scheme from the PAN in a track 2 or a card number. */
    static void readCard(Transaction transaction, String track2OrPan) {
        if (track2OrPan == null) {
            return;
        }
        String pan = track2OrPan.replaceAll("^[^0-9]*", "").split("[=D^]")[0].replaceAll("[^0-9]", "");
        if (pan.length() >= 4) {
            transaction.cardLast4Digits = pan.substring(pan.length() - 4);
        }
        transaction.cardType = pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD"
                : pan.startsWith("3") ? "AMEX" : "UNKNOWN";
    }

    /** Applies the approval rule to a card or mobile payment. */
    static void decide(Transaction transaction) {
        int cents = transaction.amount.movePointRight(2).remainder(BigDecimal.valueOf(100)).intValue();
        transaction.status = cents == DECLINED_CENTS ? STATUS_FAILED : STATUS_SUCCESSFUL;
    }

    private JsonObject cancel(Transaction transaction) throws RpcError {
        if (transaction.status == STATUS_SUCCESSFUL || transaction.status == STATUS_FAILED) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "The transaction is already final.", "payment");
        }
        transaction.status = STATUS_CUSTOMER_ENTRY_CANCELLED;
        return result(transaction);
    }

    private JsonObject transactionStatus(String clientTransactionId) {
        for (Transaction transaction : mTransactions) {
            if (transaction.clientTransactionId != null && transaction.clientTransactionId.equals(clientTransactionId)) {
                return result(transaction);
            }
        }
        JsonObject unknown = new JsonObject();
        unknown.addProperty("status", -1);
        return unknown;
    }

    private JsonElement requestReceipt(JsonObject params) throws RpcError {
        Transaction transaction = transactionByCode(Json.string(params, "transaction_code"));
        String email = Json.string(params, "email");
        String phone = Json.string(params, "phone");
        if ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "No e-mail address or phone number given.", "receipt");
        }
        JsonObject receipt = new JsonObject();
        receipt.addProperty("transaction_code", transaction.code);
        receipt.addProperty("email", email);
        receipt.addProperty("phone", phone);
        mReceipts.add(receipt);
        return new JsonPrimitive(true);
    }

    private JsonElement sendSms(JsonObject params) throws RpcError {
        Transaction transaction = transactionByCode(Json.string(params, "transaction_code"));
        String phone = Json.string(params, "phone_number");
        if (phone == null || phone.isEmpty()) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "No phone number given.", "sms");
        }
        JsonObject sms = new JsonObject();
        sms.addProperty("transaction_code", transaction.code);
        sms.addProperty("phone_number", phone);
        sms.addProperty("text", "Pay " + transaction.amount + " " + transaction.currency + ": " + paymentLink(transaction));
        mSmsMessages.add(sms);
        return new JsonPrimitive(true);
    }

    // ------ mobile payment links -----------------------------------------------------------------

    private String paymentLink(Transaction transaction) {
        return mServer.getApiUrl() + PAYMENT_LINK_PATH.substring(1) + transaction.code;
    }

    /** What a customer opening the link sees, or null for an unknown link. */
    synchronized String describeLink(String code) {
        Transaction transaction = findByCode(code);
        return transaction == null ? null
                : "Pay " + transaction.amount + " " + transaction.currency + " to Stand-in Cafe (" + statusText(transaction) + ")";
    }

    /** The customer pays the link; the approval rule decides. Null for an unknown link. */
    synchronized String payLink(String code) {
        Transaction transaction = findByCode(code);
        if (transaction == null) {
            return null;
        }
        if (transaction.status == STATUS_CUSTOMER_ENTRY_PENDING) {
            transaction.cardType = "VISA";
            transaction.cardLast4Digits = "0119";
            decide(transaction);
        }
        return statusText(transaction);
    }

    private static String statusText(Transaction transaction) {
        switch (transaction.status) {
            case STATUS_SUCCESSFUL:
                return "SUCCESSFUL";
            case STATUS_FAILED:
                return "FAILED";
            case STATUS_CUSTOMER_ENTRY_CANCELLED:
                return "CANCELLED";
            default:
                return "PENDING";
        }
    }

    /** The receipt "&lt;code&gt;.pdf" of a successful transaction, or null. */
    synchronized byte[] receiptPdf(String name) {
        Transaction transaction = findByCode(name.replaceFirst("\\.pdf$", ""));
        return transaction == null || transaction.status != STATUS_SUCCESSFUL ? null : ReceiptPdf.of(transaction);
    }

    // ------ transaction gateway ----------------------------------------------------------------

    synchronized JsonElement gatewayCall(String method, String path, JsonObject params) throws RpcError {
        mServer.getMerchant().checkAccessToken(params);
        switch (method) {
            case "checkout":
                return checkout(params);
            case "start":
                return start(path, params);
            case "insert_card":
                return insertCard(gatewayTransaction(params), Json.object(params, "reader"));
            case "select_app":
                return selectApplication(gatewayTransaction(params), Json.integer(Json.object(params, "reader"), "application", -1));
            case "send_responses":
                return readerResponses(gatewayTransaction(params), Json.object(params, "reader"));
            case "send_signature": {
                Transaction transaction = gatewayTransaction(params);
                transaction.signature = Json.object(Json.object(params, "tx"), "signature");
                if (EMV_SIGNING.equals(transaction.emvStage) && transaction.signature != null) {
                    transaction.status = STATUS_SUCCESSFUL;
                }
                return gatewayResult(transaction);
            }
            case "cancel": {
                Transaction transaction = gatewayTransaction(params);
                if (!transaction.isFinal() || transaction.status == STATUS_SUCCESSFUL) {
                    transaction.status = STATUS_FAILED;
                }
                return gatewayResult(transaction);
            }
            case "get_firmware_update":
                return firmwareUpdate(Json.object(params, "reader"));
            default:
                throw new RpcError(RpcError.CODE_UNKNOWN_METHOD, "Unknown method " + method + ".", "general");
        }
    }

    /**
     * Continues a gateway checkout: with the card details of a manual entry or an e-commerce
     * reader, or, on the Stone terminal's path, with the card the terminal reads itself.
     */
    private JsonObject start(String path, JsonObject params) throws RpcError {
        String checkoutId = Json.string(Json.object(params, "checkout"), "id");
        Transaction transaction = null;
        for (Transaction candidate : mTransactions) {
            if (candidate.gatewayCheckoutId != null && candidate.gatewayCheckoutId.equals(checkoutId)) {
                transaction = candidate;
            }
        }
        if (transaction == null) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown checkout " + checkoutId + ".", "payment");
        }
        String cardDetail = Json.string(params, "card_detail");
        if (cardDetail == null && !path.contains(STONE_PATH)) {
            if (Json.object(params, "reader") == null) {
                throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "No card details given.", "payment");
            }
            // An EMV reader: the card is read through the relay, starting with waiting for it.
            transaction.entryMode = "chip";
            transaction.emvStage = EMV_WAITING_FOR_CARD;
            transaction.readerPath = path.substring(1);
            if (path.contains(PINPLUS_PATH)) {
                transaction.protectedSequence = 0;
            }
            JsonObject result = gatewayResult(transaction);
            result.addProperty("wait_for_card", true);
            result.addProperty("message", "insert_card");
            return result;
        }
        if (transaction.status == STATUS_PENDING) {
            if (cardDetail == null) {
                transaction.entryMode = "chip";
            } else if (transaction.cardLast4Digits == null) {
                transaction.entryMode = params.has("card_reader_type") ? "chip" : "manual_entry";
                readCard(transaction, firstCardNumber(decryptCardDetails(cardDetail)));
            }
            decide(transaction);
        }
        return gatewayResult(transaction);
    }

    // ------ EMV relay: the server says what the reader does next and decides on its answers ------

    /** Asks the reader to run the messages; its answers come back with "send_responses". */
    private JsonObject readCardRequests(Transaction transaction, byte[]... messages) {
        JsonObject result = gatewayResult(transaction);
        if (!transaction.isFinal()) {
            transaction.emvStage = EMV_READING;
            if (transaction.protectedSequence != null) {
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = EmvRelay.protectedFrame(++transaction.protectedSequence, messages[i]);
                }
            }
            result.add("reader", EmvRelay.messages(messages));
            result.addProperty("message", "processing");
        }
        return result;
    }

    /**
     * A chip & signature reader reports the card it waited for: a processing result of 0 means it
     * can be read, anything else fails the payment.
     */
    private JsonObject insertCard(Transaction transaction, JsonObject reader) {
        transaction.signatureRequired = true;
        if (!transaction.isFinal() && Json.integer(reader, "insert_processing_result", -1) != 0) {
            transaction.status = STATUS_FAILED;
        }
        return readCardRequests(transaction, EmvRelay.SELECT_PAYMENT_APPLICATIONS);
    }

    /**
     * The reader's answers. While waiting for the card, a PIN+ reader's answer that it has one
     * leads to reading it. Read answers that failed, or whose status is not 90 00, fail the
     * payment; a card naming several applications first waits for the cardholder's pick; otherwise
     * the card number they carry is recorded and the approval rule decides. An
     * approved card read by a chip & signature reader then waits for the cardholder's signature.
     */
    private JsonObject readerResponses(Transaction transaction, JsonObject reader) throws RpcError {
        if (reader == null || !reader.has("responses")) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "No reader responses given.", "payment");
        }
        List<byte[]> responses = EmvRelay.successfulResponses(reader.getAsJsonArray("responses"));
        if (transaction.isFinal()) {
            return gatewayResult(transaction);
        }
        if (responses == null) {
            transaction.status = STATUS_FAILED;
            return gatewayResult(transaction);
        }
        if (EMV_WAITING_FOR_CARD.equals(transaction.emvStage)) {
            return readCardRequests(transaction, EmvRelay.SELECT_PAYMENT_APPLICATIONS);
        }
        List<String> applications = EmvRelay.findApplicationLabels(responses);
        if (transaction.application == null && applications.size() > 1) {
            // The cardholder picks one of the card's applications; the choice comes with "select_app".
            transaction.emvStage = EMV_SELECTING_APPLICATION;
            transaction.applications = applications;
            JsonObject result = gatewayResult(transaction);
            JsonObject screens = Screens.applicationSelection(applications, transaction.readerPath);
            for (String key : screens.keySet()) {
                result.add(key, screens.get(key));
            }
            return result;
        }
        readCard(transaction, EmvRelay.findCardNumber(responses));
        decide(transaction);
        if (transaction.status == STATUS_SUCCESSFUL && transaction.signatureRequired) {
            transaction.status = STATUS_PENDING;
            transaction.emvStage = EMV_SIGNING;
            JsonObject result = gatewayResult(transaction);
            JsonObject screens = Screens.signature(transaction);
            for (String key : screens.keySet()) {
                result.add(key, screens.get(key));
            }
            result.addProperty("message", "sign");
            return result;
        }
        return gatewayResult(transaction);
    }

    /** The cardholder's pick among the applications offered; the chosen one is then read. */
    private JsonObject selectApplication(Transaction transaction, int index) throws RpcError {
        if (!EMV_SELECTING_APPLICATION.equals(transaction.emvStage) || index < 0 || index >= transaction.applications.size()) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "No such application to select.", "payment");
        }
        transaction.application = transaction.applications.get(index);
        return readCardRequests(transaction, EmvRelay.READ_RECORD);
    }

    /** The first run of 12 to 19 digits in the card details, or null. */
    private static String firstCardNumber(String details) {
        Matcher matcher = Pattern.compile("[0-9]{12,19}").matcher(details);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * The firmware answer for the reader: up to date from {@link #LATEST_FIRMWARE_VSN_INT} on,
     * otherwise the file to install, served by the gateway under {@link #FIRMWARE_PATH}.
     */
    private JsonObject firmwareUpdate(JsonObject reader) {
        JsonObject info = new JsonObject();
        int version = Json.integer(reader, "firmware_vsn_int", 0);
        info.addProperty("up_to_date", version >= LATEST_FIRMWARE_VSN_INT);
        JsonArray files = new JsonArray();
        if (version < LATEST_FIRMWARE_VSN_INT) {
            String base = mServer.getGatewayUrl() + FIRMWARE_PATH.substring(1) + LATEST_FIRMWARE_VSN_INT;
            JsonObject file = new JsonObject();
            file.addProperty("firmware_url", base + ".bin");
            file.addProperty("signature_url", base + ".sig");
            file.addProperty("firmware_vsn_int", LATEST_FIRMWARE_VSN_INT);
            files.add(file);
        }
        info.add("files", files);
        return info;
    }

    /**
     * The bytes of a firmware file named "&lt;version&gt;.bin" or its signature "&lt;version&gt;.sig",
     * or null. The stand-in firmware is the version number repeated; its signature is its SHA-256.
     */
    static byte[] firmwareFile(String name) {
        if (!name.equals(LATEST_FIRMWARE_VSN_INT + ".bin") && !name.equals(LATEST_FIRMWARE_VSN_INT + ".sig")) {
            return null;
        }
        byte[] firmware = new byte[1024];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (LATEST_FIRMWARE_VSN_INT >> (8 * (i % 4)));
        }
        if (name.endsWith(".bin")) {
            return firmware;
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(firmware);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Transaction gatewayTransaction(JsonObject params) throws RpcError {
        return transactionById(Json.integer(params, "tx_id", 0));
    }

    private JsonObject gatewayResult(Transaction transaction) {
        JsonObject result = result(transaction);
        result.addProperty("tx_id", String.valueOf(transaction.id));
        return result;
    }

    // ------ answers -----------------------------------------------------------------------------

    /**
     * The answer about a transaction: its id and status, the transaction itself, and once it is
     * final the screen that shows its outcome.
     */
    private JsonObject result(Transaction transaction) {
        JsonObject result = new JsonObject();
        result.addProperty("transaction_id", String.valueOf(transaction.id));
        result.addProperty("status", transaction.status);
        result.add("transaction", transactionJson(transaction));
        if (transaction.isFinal()) {
            JsonObject screens = Screens.outcome(transaction, mServer.getApiUrl() + RECEIPT_PATH.substring(1) + transaction.code + ".pdf");
            for (String key : screens.keySet()) {
                result.add(key, screens.get(key));
            }
        }
        return result;
    }

    /** The transaction as the SDK's Transaction and TransactionInfo read it. */
    private JsonObject transactionJson(Transaction transaction) {
        JsonObject info = new JsonObject();
        if (transaction.cardLast4Digits != null) {
            JsonObject card = new JsonObject();
            card.addProperty("last_4_digits", transaction.cardLast4Digits);
            card.addProperty("type", transaction.cardType);
            info.add("card", card);
        }
        info.add("products", transaction.products.deepCopy());
        info.addProperty("transaction_code", transaction.code);
        info.addProperty("foreign_transaction_id", transaction.foreignTransactionId);
        info.addProperty("merchant_code", MerchantAccount.MERCHANT_CODE);
        info.addProperty("amount", transaction.amount);
        info.addProperty("tip_amount", transaction.tipAmount);
        info.addProperty("vat_amount", transaction.vatAmount);
        info.addProperty("currency", transaction.currency);
        info.addProperty("status", statusText(transaction));
        info.addProperty("payment_type", transaction.paymentType == PAYMENT_TYPE_CASH ? "CASH"
                : transaction.paymentType == PAYMENT_TYPE_MOBILE ? "MOBILE" : "POS");
        info.addProperty("entry_mode", transaction.entryMode);
        info.addProperty("installments", transaction.installments);

        JsonObject json = new JsonObject();
        json.addProperty("tx_code", transaction.code);
        if (transaction.isFinal()) {
            json.addProperty("tx_result", transaction.status == STATUS_SUCCESSFUL);
        }
        json.addProperty("external_reference", transaction.foreignTransactionId);
        json.add("info", info);
        if (transaction.paymentType == PAYMENT_TYPE_MOBILE) {
            json.addProperty("url", paymentLink(transaction));
        }
        json.addProperty("mcc", "5812");
        json.addProperty("soft_descriptor", "STAND-IN CAFE");
        return json;
    }

    /** The last successful card payment, which the SDK uses to warn about a double payment. */
    private Transaction lastTransaction() {
        for (int i = mTransactions.size() - 1; i >= 0; i--) {
            Transaction transaction = mTransactions.get(i);
            if (transaction.cardLast4Digits != null) {
                return transaction;
            }
        }
        return null;
    }

    private Transaction transactionById(int id) throws RpcError {
        for (Transaction transaction : mTransactions) {
            if (transaction.id == id) {
                return transaction;
            }
        }
        throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown transaction " + id + ".", "payment");
    }

    private Transaction findByCode(String code) {
        for (Transaction transaction : mTransactions) {
            if (transaction.code.equals(code)) {
                return transaction;
            }
        }
        return null;
    }

    private Transaction transactionByCode(String code) throws RpcError {
        Transaction transaction = findByCode(code);
        if (transaction == null) {
            throw new RpcError(RpcError.CODE_INVALID_PARAMETER, "Unknown transaction code " + code + ".", "payment");
        }
        return transaction;
    }

    // ------ state for tests ---------------------------------------------------------------------

    public synchronized List<Transaction> getTransactions() {
        return Collections.unmodifiableList(new ArrayList<>(mTransactions));
    }

    /** Receipts sent: {"transaction_code", "email", "phone"}. */
    public synchronized List<JsonObject> getReceipts() {
        return new ArrayList<>(mReceipts);
    }

    /** SMS sent: {"transaction_code", "phone_number", "text"}. */
    public synchronized List<JsonObject> getSmsMessages() {
        return new ArrayList<>(mSmsMessages);
    }

    /** The parameters of each log call. */
    public synchronized List<JsonObject> getLogs() {
        return new ArrayList<>(mLogs);
    }
}
