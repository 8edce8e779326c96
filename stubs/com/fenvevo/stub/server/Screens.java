// Stand-in for the payment server: the server-driven checkout screens.
package com.fenvevo.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Builds the screens the SDK's FlowState reads: {"show_screen", "screens": [Screen], "readers",
 * "payment_types", "last_transaction"}. Each screen has a ref, a type (lower-case Screen.Type) and
 * buttons whose directive tells the SDK where the user's choice leads.
 */
final class Screens {

    static final String PAYMENT_OPTIONS = "payment_options_screen";
    static final String READ_CARD = "read_card_screen";
    static final String MANUAL_PAYMENT = "manual_payment_screen";
    static final String STONE_PAYMENT = "stone_payment_screen";
    static final String TIPPING = "tipping_screen";
    static final String MOBILE_PAYMENT = "sms_entry_screen";
    static final String SEND_SMS = "send_sms_screen";
    static final String SIGNATURE = "emv_signature_screen";
    static final String APP_SELECT = "emv_app_select_screen";
    static final String INSTALLMENTS = "installments_screen";
    static final String TUTORIAL = "reader_tutorial_screen";
    /** The SDK tells the outcome of a payment apart by these two names. */
    static final String SUCCESS = "successful_receipt_screen";
    static final String FAILURE = "failed_transaction_screen";

    /** The SDK's own cash screen (a FlowState static screen). */
    static final String STATIC_CASH = "cash_checkout_screen";

    /** The most installments a card payment can be split into. */
    static final int MAX_INSTALLMENTS = 4;

    /** The server serves the reader tutorial's page under this path. */
    static final String TUTORIAL_PATH = "/tutorial/reader";

    /** The ref of the tutorial's "don't show again" switch; the server stores it from "updateMerchantTutorial". */
    static final String TUTORIAL_SWITCH = "dont_show_reader_tutorial";

    /** The checkout preference keyword of the Stone terminal. */
    static final String KEYWORD_PAX_STONE = "pax-stone";

    /** The chip & signature reader, as it names itself. */
    static final String CHIP_READER_NAME = "Chip & Signature";
    static final String CHIP_READER_VERSION = "1.0";

    private Screens() {
    }

    /**
     * The checkout flow of an order: the payment options the merchant's settings allow, each
     * leading to the screen that takes that kind of payment.
     */
    static JsonObject checkoutFlow(MerchantAccount merchant, String cardPublicKey, Payments.Transaction lastTransaction,
                                   String tutorialUrl) {
        JsonArray screens = new JsonArray();
        JsonObject options = screen(PAYMENT_OPTIONS, "payment_options", "Choose payment method");
        screens.add(options);

        JsonObject preference = merchant.getSelectedCheckoutPreference();
        boolean stone = preference.getAsJsonArray("keywords").contains(new JsonPrimitive(KEYWORD_PAX_STONE));
        if (merchant.isFeatureOn("reader_payment")) {
            // The reader of the chosen checkout preference takes the card; a Stone terminal has a
            // screen of its own.
            String title = preference.get("title").getAsString();
            if (stone) {
                addButton(options, "card_payment_button", title, openScreen(STONE_PAYMENT));
                JsonObject terminal = screen(STONE_PAYMENT, "stone_payment", "Pay on the terminal");
                terminal.addProperty("message", "Follow the instructions on the terminal");
                screens.add(terminal);
            } else {
                // Before the card is read come, as the merchant's settings ask, the reader
                // tutorial, the choice of installments and the tip, each leading to the next.
                String next = READ_CARD;
                screens.add(readCardScreen());
                if (merchant.isFeatureOn("tipping")) {
                    screens.add(tippingScreen(merchant.getSettings().getAsJsonArray("tip_rates")));
                    next = TIPPING;
                }
                if (merchant.isFeatureOn("installments")) {
                    screens.add(installmentsScreen(next));
                    next = INSTALLMENTS;
                }
                if (merchant.isFeatureOn("tutorial")) {
                    screens.add(tutorialScreen(tutorialUrl, next));
                    next = TUTORIAL;
                }
                addButton(options, "card_payment_button", title, openScreen(next));
            }
        }
        if (merchant.isFeatureOn("manual_entry")) {
            addButton(options, "manual_entry_button", "Enter card details", openScreen(MANUAL_PAYMENT));
            screens.add(manualPaymentScreen(cardPublicKey));
        }
        if (merchant.isFeatureOn("mobile_payment")) {
            addButton(options, "mobile_payment_button", "Mobile payment", openScreen(MOBILE_PAYMENT));
            screens.add(mobilePaymentScreen());
            screens.add(sendSmsScreen());
        }
        if (merchant.isFeatureOn("cash_payment")) {
            addButton(options, "cash_payment_button", "Cash", openStaticScreen(STATIC_CASH));
        }

        JsonObject paymentTypes = new JsonObject();
        paymentTypes.addProperty("cash", Payments.PAYMENT_TYPE_CASH);
        paymentTypes.addProperty("card", Payments.PAYMENT_TYPE_CARD);
        paymentTypes.addProperty("mobile", Payments.PAYMENT_TYPE_MOBILE);

        JsonObject flow = new JsonObject();
        flow.add("payment_types", paymentTypes);
        flow.addProperty("show_screen", PAYMENT_OPTIONS);
        flow.add("screens", screens);
        flow.add("readers", readers(preference));
        if (lastTransaction != null) {
            JsonObject last = new JsonObject();
            last.addProperty("transaction_code", lastTransaction.code);
            last.addProperty("amount", lastTransaction.amount);
            last.addProperty("status", lastTransaction.status);
            // ISO 8601, which Gson reads into a Date in any locale.
            last.addProperty("time_stamp", Instant.ofEpochMilli(lastTransaction.createdAt).truncatedTo(ChronoUnit.SECONDS).toString());
            last.addProperty("last_4_digits", lastTransaction.cardLast4Digits);
            flow.add("last_transaction", last);
        }
        return flow;
    }

    /**
     * The card readers the SDK may take payments with, by the name and version the reader reports:
     * the chip & signature reader when the checkout preference names no other (PIN+ readers need
     * no entry, the SDK allows them itself).
     */
    private static JsonArray readers(JsonObject preference) {
        JsonArray readers = new JsonArray();
        if (preference.getAsJsonArray("keywords").size() > 0) {
            return readers;
        }
        JsonObject chipReader = new JsonObject();
        chipReader.addProperty("description", CHIP_READER_NAME);
        JsonArray versions = new JsonArray();
        versions.add(CHIP_READER_VERSION);
        chipReader.add("version_android", versions);
        chipReader.addProperty("api", "txgw");
        chipReader.addProperty("ignore_card_schemes", false);
        chipReader.add("card_schemes", cardSchemes());
        readers.add(chipReader);
        return readers;
    }

    /** The card schemes the chip reader takes, told apart by the card number. */
    private static JsonArray cardSchemes() {
        JsonArray schemes = new JsonArray();
        schemes.add(cardScheme("visa", "^4", "signature_credit"));
        schemes.add(cardScheme("mastercard", "^5[1-5]", "signature_credit"));
        return schemes;
    }

    private static JsonObject cardScheme(String ref, String regex, String signatureScreenType) {
        JsonObject scheme = new JsonObject();
        scheme.addProperty("ref", ref);
        scheme.addProperty("regex", regex);
        scheme.addProperty("signature_screen_type", signatureScreenType);
        return scheme;
    }

    /** One choice per tip rate of the merchant's settings, and one without a tip. */
    private static JsonObject tippingScreen(JsonArray tipRates) {
        JsonObject screen = screen(TIPPING, "tipping", "Add a tip?");
        addButton(screen, "no_tip_button", "No tip", openScreen(READ_CARD));
        for (int i = 0; i < tipRates.size(); i++) {
            JsonObject directive = openScreen(READ_CARD);
            JsonObject params = new JsonObject();
            params.add("tip_percentage", tipRates.get(i));
            directive.add("params", params);
            addButton(screen, "tip_button_" + (i + 1), tipRates.get(i).getAsString() + " %", directive);
        }
        return screen;
    }

    /**
     * One choice per number of installments, from paying in full to {@link #MAX_INSTALLMENTS};
     * the number goes with the checkout as the pass-through param "installments".
     */
    private static JsonObject installmentsScreen(String next) {
        JsonObject screen = screen(INSTALLMENTS, "installments", "Installments");
        for (int i = 1; i <= MAX_INSTALLMENTS; i++) {
            JsonObject directive = openScreen(next);
            JsonObject passThrough = new JsonObject();
            passThrough.addProperty("installments", i);
            directive.add("pass_through_params", passThrough);
            addButton(screen, "installments_button_" + i, i == 1 ? "Pay in full" : i + " installments", directive);
        }
        return screen;
    }

    /**
     * The reader tutorial: the page at the URL, a continue button and a "don't show again" switch
     * whose changes go to the API's "updateMerchantTutorial".
     */
    private static JsonObject tutorialScreen(String url, String next) {
        JsonObject screen = screen(TUTORIAL, "information", "How to use the card reader");
        screen.addProperty("url", url);
        addButton(screen, "continue_button", "Continue", openScreen(next));
        JsonObject switchControl = new JsonObject();
        switchControl.addProperty("ref", TUTORIAL_SWITCH);
        switchControl.addProperty("text", "Don't show this again");
        switchControl.addProperty("default_value", false);
        switchControl.add("directive", apiCall("triangle", null, new JsonObject()));
        screen.add("switch_control", switchControl);
        return screen;
    }

    /** The page the reader tutorial shows. */
    static String tutorialPage() {
        return "<html><body><h1>Taking a card payment</h1><ol><li>Plug the reader into the headphone jack.</li>"
                + "<li>Insert the card, chip first, when the app asks for it.</li>"
                + "<li>Let the cardholder sign on the screen.</li></ol></body></html>";
    }

    /** The texts shown while a card is read, keyed as the gateway's "message" names them. */
    private static JsonObject readCardScreen() {
        JsonObject screen = screen(READ_CARD, "read_card", "Insert card");
        JsonObject messages = new JsonObject();
        messages.addProperty("insert_card", "Insert or swipe the card");
        messages.addProperty("processing", "Reading the card, do not remove it");
        messages.addProperty("sign", "Ask the cardholder to sign");
        screen.getAsJsonObject("supp_info").add("transaction_messages", messages);
        return screen;
    }

    /**
     * The signature screen of an approved chip & signature payment; the signature goes back to the
     * gateway with "send_signature".
     */
    static JsonObject signature(Payments.Transaction transaction) {
        JsonObject screen = screen(SIGNATURE, "signature", "Signature");
        JsonObject suppInfo = screen.getAsJsonObject("supp_info");
        suppInfo.addProperty("signature_screen_type", "signature_credit");
        suppInfo.addProperty("to_business", "Stand-in Cafe");
        suppInfo.addProperty("card_number", transaction.cardLast4Digits != null
                ? "**** **** **** " + transaction.cardLast4Digits : "****");
        suppInfo.addProperty("legal_text", "I agree to pay the above amount according to the card issuer agreement.");
        suppInfo.addProperty("pay_button_text", "Confirm");
        suppInfo.addProperty("cancel_button_text", "Cancel");
        return showing(SIGNATURE, screen);
    }

    /**
     * The choice among the card's payment applications, one button each; the choice goes back to
     * the gateway path of the payment with "select_app".
     */
    static JsonObject applicationSelection(List<String> applications, String readerPath) {
        JsonObject screen = screen(APP_SELECT, "app_select", "Choose the card's application");
        for (int i = 0; i < applications.size(); i++) {
            JsonObject params = new JsonObject();
            params.addProperty("application", i);
            JsonObject directive = apiCall("txgw", null, params);
            directive.addProperty("endpoint", readerPath);
            addButton(screen, "application_button_" + (i + 1), applications.get(i), directive);
        }
        return showing(APP_SELECT, screen);
    }

    /**
     * The card fields to type in, each with its validation, and the key that encrypts them; paying
     * starts the payment on the gateway's manual entry route.
     */
    private static JsonObject manualPaymentScreen(String cardPublicKey) {
        JsonObject screen = screen(MANUAL_PAYMENT, "manual_payment", "Enter card details");
        screen.getAsJsonObject("supp_info").addProperty("public_key", cardPublicKey);
        JsonArray fields = new JsonArray();
        fields.add(field("card_number", "Card number", validation("luhn", "^[0-9]{12,19}$", "Invalid card number")));
        fields.add(field("expiry_month", "MM", validation(null, "^(0?[1-9]|1[0-2])$", "Invalid month")));
        fields.add(field("expiry_year", "YY", validation(null, "^[0-9]{2}$", "Invalid year")));
        fields.add(field("cvv", "CVV", validation(null, "^[0-9]{3,4}$", "Invalid CVV")));
        fields.add(field("cardholder_name", "Cardholder name", null));
        screen.getAsJsonArray("sections").add(section("card_section", fields));
        addButton(screen, "manual_payment_button", "Pay", apiCall("txgw_manual_entry", "start", new JsonObject()));
        return screen;
    }

    private static JsonObject mobilePaymentScreen() {
        JsonObject screen = screen(MOBILE_PAYMENT, "sms_entry", "Mobile payment");
        JsonObject params = new JsonObject();
        params.addProperty("payment_type", Payments.PAYMENT_TYPE_MOBILE);
        addButton(screen, "send_sms_button", "Create payment link", apiCall("triangle", "checkout", params));
        addButton(screen, "check_sms_status_button", "Check status", apiCall("triangle", "get_transaction_status", new JsonObject()));
        addButton(screen, "cancel_sms_checkout_button", "Cancel payment", apiCall("triangle", null, new JsonObject()));
        addButton(screen, "send_sms_button_qr_code_payment", "Send by SMS", openScreen(SEND_SMS));
        return screen;
    }

    private static JsonObject sendSmsScreen() {
        JsonObject screen = screen(SEND_SMS, "sms_entry", "Send payment link");
        JsonArray fields = new JsonArray();
        JsonObject validation = validation("phone", null, "Invalid mobile number");
        validation.add("phone_spec", phoneSpec());
        fields.add(field("phone", "Customer's mobile number", validation));
        screen.getAsJsonArray("sections").add(section("sms_input_section", fields));
        addButton(screen, "send_sms_only_button", "Send", apiCall("triangle", null, new JsonObject()));
        return screen;
    }

    /** The mobile numbers the merchant's country takes, as the SDK's PhoneSpec reads them. */
    private static JsonObject phoneSpec() {
        JsonObject germany = new JsonObject();
        germany.addProperty("country_code", MerchantAccount.COUNTRY);
        germany.addProperty("international_prefix", "00");
        germany.addProperty("country_prefix", "49");
        germany.addProperty("national_trunk", "0");
        germany.addProperty("mobile_prefix_regex", "1[5-7]");
        germany.addProperty("subscriber_number_length_min", 8);
        germany.addProperty("subscriber_number_length_max", 9);
        JsonArray countries = new JsonArray();
        countries.add(germany);
        JsonObject spec = new JsonObject();
        spec.add("local_country", germany);
        spec.add("countries", countries);
        return spec;
    }

    /**
     * The screen showing a final payment: the receipt screen when it was paid, the failure screen
     * otherwise. The receipt screen links the receipt's PDF in its "receipt_urls".
     */
    static JsonObject outcome(Payments.Transaction transaction, String receiptPdfUrl) {
        if (transaction.status == Payments.STATUS_SUCCESSFUL) {
            JsonObject screen = screen(SUCCESS, "receipt", "Payment successful");
            screen.addProperty("skippable", true);
            JsonArray fields = new JsonArray();
            fields.add(field("email", "E-mail", null));
            fields.add(field("phone", "Mobile number", null));
            screen.getAsJsonArray("sections").add(section("receipt_input_section", fields));
            addButton(screen, "send_success_receipt_button", "Send receipt", apiCall("triangle", "request_receipt", new JsonObject()));
            JsonObject receiptUrls = new JsonObject();
            receiptUrls.addProperty("pdf", receiptPdfUrl);
            screen.getAsJsonObject("supp_info").add("receipt_urls", receiptUrls);
            return showing(SUCCESS, screen);
        }
        boolean cancelled = transaction.status == Payments.STATUS_CUSTOMER_ENTRY_CANCELLED;
        JsonObject screen = screen(FAILURE, "tx_failed", cancelled ? "Payment cancelled" : "Payment failed");
        JsonObject suppInfo = screen.getAsJsonObject("supp_info");
        suppInfo.addProperty("message_text_1", cancelled ? "The payment was cancelled."
                : "The payment of " + transaction.amount + " " + transaction.currency + " was declined.");
        suppInfo.addProperty("message_text_2", "No money was taken.");
        addButton(screen, "dismiss_button", "OK", null);
        return showing(FAILURE, screen);
    }

    // ------ building blocks ---------------------------------------------------------------------

    /** A result that shows the one screen it carries. */
    private static JsonObject showing(String ref, JsonObject screen) {
        JsonArray screens = new JsonArray();
        screens.add(screen);
        JsonObject result = new JsonObject();
        result.addProperty("show_screen", ref);
        result.add("screens", screens);
        return result;
    }

    private static JsonObject screen(String ref, String type, String title) {
        JsonObject screen = new JsonObject();
        screen.addProperty("ref", ref);
        screen.addProperty("type", type);
        screen.addProperty("title", title);
        screen.add("sections", new JsonArray());
        screen.add("buttons", new JsonArray());
        screen.add("supp_info", new JsonObject());
        return screen;
    }

    private static JsonObject section(String ref, JsonArray fields) {
        JsonObject section = new JsonObject();
        section.addProperty("ref", ref);
        section.add("fields", fields);
        return section;
    }

    private static JsonObject field(String ref, String title, JsonObject validation) {
        JsonObject field = new JsonObject();
        field.addProperty("ref", ref);
        field.addProperty("title", title);
        if (validation != null) {
            field.add("validation", validation);
        }
        return field;
    }

    /** A field's validation; the type is one of Validation.Type's ("luhn", "phone"), or null. */
    private static JsonObject validation(String type, String regex, String errorMessage) {
        JsonObject validation = new JsonObject();
        validation.addProperty("optional", false);
        if (type != null) {
            validation.addProperty("type", type);
        }
        validation.addProperty("regex", regex);
        validation.addProperty("error_message", errorMessage);
        return validation;
    }

    private static void addButton(JsonObject screen, String ref, String name, JsonObject directive) {
        JsonObject button = new JsonObject();
        button.addProperty("ref", ref);
        button.addProperty("name", name);
        if (directive != null) {
            button.add("directive", directive);
        }
        screen.getAsJsonArray("buttons").add(button);
    }

    private static JsonObject openScreen(String screenRef) {
        JsonObject directive = new JsonObject();
        directive.addProperty("action", "open_screen");
        directive.addProperty("screen_ref", screenRef);
        return directive;
    }

    private static JsonObject openStaticScreen(String screenRef) {
        JsonObject directive = new JsonObject();
        directive.addProperty("action", "open_static_screen");
        directive.addProperty("screen_ref", screenRef);
        return directive;
    }

    /** A call to the API or the gateway; the method is one of Directive.Method's, or null. */
    private static JsonObject apiCall(String api, String method, JsonObject params) {
        JsonObject directive = new JsonObject();
        directive.addProperty("action", "api_call");
        directive.addProperty("api", api);
        if (method != null) {
            directive.addProperty("method", method);
        }
        directive.add("params", params);
        return directive;
    }
}
