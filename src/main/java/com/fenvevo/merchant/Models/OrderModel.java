/*
 * Holds one in-progress sale as a lazily created singleton: the list of ordered product lines, the
 * tip, card, signature and customer data, and the server-side transaction identifiers. Item
 * changes go through addOrderItem, which updates the pad and posts an OrderUpdatedEvent on the
 * bus. calculateAmounts then turns the pad into rounded totals using VAT rates from the UserModel
 * captured when the instance is built. clearOrderPad, resetTransactionDetails and
 * resetServerTransactionDetails clear different slices of this shared state. reset drops the
 * instance so the next Instance call starts from scratch.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.OrderUpdatedEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.MoneyUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The primitive model providing tools for easy access to all transaction related data. It
 * provides methods for managing the list of ordered items, easy access to data related to the
 * transaction as well as utilities to calculate amounts.
 */
public class OrderModel {
    /**
     * Window for duplicate detection: 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    public static final int DOUBLE_TRANSACTION_THRESHOLD_MS = 5 * 60 * 1000;
    public static final int NO_VAT_ID = -1;
    /**
     * Shared by every Instance caller until reset sets it back to null.
     */
    private static OrderModel sInstance = null;
    private final UserModel mUserModel = CoreState.Instance().get(UserModel.class);
    private ArrayList<ProductOrderItem> mOrderPad = new ArrayList<>();
    private String mClientUniqueTransactionId;
    private JSONObject mSignature;
    private CardReaderDevice.CardInfo mCardInfo;
    private BigDecimal mTipAmount;
    private String mTransactionUniqueId = "";
    private String mServerTransactionId;
    @Deprecated
    private String mTransactionCode;
    private Transaction mTransaction;
    /**
     * Counter for ids of custom items; it only moves downward from zero and is set back to zero by
     * clearOrderPad.
     */
    private int mCustomItemId;
    /**
     * -1 means no payment type chosen; the constructor and both reset methods restore it.
     */
    private int mPaymentType;
    private Params mPassThroughParams;
    private String mMerchantCode;
    private PaymentMethod mPaymentMethod;
    private boolean mSkipSuccessScreen;
    private String mTxGatewayTransactionId;
    private String mCustomerPhone;

    private OrderModel() {
        resetClientUniqueTransactionId();
        mPaymentType = -1;
    }

    public static OrderModel Instance() {
        if(sInstance==null) {
            sInstance = new OrderModel();
        }
        return sInstance;
    }

    /**
     * Returns true only when every check passes: a last transaction with last four digits exists,
     * it was successful, its amount equals the current gross, the current card number ends with
     * those digits, and its timestamp is not older than the threshold. Card info must be set
     * before calling, since its card number is read directly.
     */
    public boolean isDoubleTransaction(final LastTransaction lastTransaction) {
        if (lastTransaction == null || lastTransaction.getLast4Digits() == null) {
            return false;
        } else if (lastTransaction.getStatus() != TransactionStatus.SUCCESSFUL.getCode()) {
            return false;
        } else if (!BigDecimalUtils.equals(calculateAmounts().grossAmount(), lastTransaction.getAmount())) {
            return false;
        } else if (!getCardInfo().getCard().endsWith(lastTransaction.getLast4Digits())) {
            return false;
        } else {
            // Builds the cut-off as now minus the threshold; a timestamp exactly at the cut-off
            // still counts as a double.
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.MILLISECOND, -DOUBLE_TRANSACTION_THRESHOLD_MS);
            final Date fiveMinutesAgo = c.getTime();
            return !lastTransaction.getTimeStamp().before(fiveMinutesAgo);
        }
    }

    public List<ProductOrderItem> getOrderItems() {
        return mOrderPad;
    }

    /**
     * The next Instance call builds a fresh model, with a new client id and a fresh UserModel
     * lookup.
     */
    public static void reset() {
        sInstance = null;
    }

    public String getTxGatewayTransactionId() {
        return mTxGatewayTransactionId;
    }

    public void setTxGatewayTransactionId(final String txGatewayTransactionId) {
        mTxGatewayTransactionId = txGatewayTransactionId;
    }

    public int getPaymentType() {
        return this.mPaymentType;
    }

    public void setPaymentType(int type) {
        mPaymentType = type;
    }

    public void setPaymentMethod(final PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public String getClientUniqueTransactionId() { return mClientUniqueTransactionId; }

    public String getTransactionId() { return mTransactionUniqueId; }

    public void setTransactionId( String id ) { mTransactionUniqueId = id; }

    public String getServerTransactionId() { return mServerTransactionId; }

    public void setServerTransactionId( String id ) { mServerTransactionId = id; }

    @Deprecated
    public String getTransactionCode() { return mTransactionCode; }

    @Deprecated
    public void setTransactionCode(String code) { mTransactionCode = code; }

    public Transaction getTransaction() { return mTransaction; }

    public boolean skipSuccessScreen() { return mSkipSuccessScreen; }

    public void setSkipSuccessScreen(final boolean skip) { mSkipSuccessScreen = skip; }

    public void setTransaction( Transaction transaction ) { mTransaction = transaction; }

    public String getMerchantCode() { return mMerchantCode; }

    public void setMerchantCode(final String code ) { mMerchantCode = code; }

    public String getCustomerPhone() { return mCustomerPhone; }

    public void setCustomerPhone(final String customerPhone) { mCustomerPhone = customerPhone; }

    public void setSignature(JSONObject signature) {
        mSignature = signature;
    }

    public JSONObject getSignature() {
        return mSignature;
    }

    public int getCount() {
        return mOrderPad.size();
    }

    /**
     * Sums quantities across lines, so lines of 2 and 3 units give 5, while getCount() would give
     * 2.
     */
    public int getTotalItemCount() {
        int total = 0;
        for( ProductOrderItem productOrderItem : mOrderPad ) {
            total += productOrderItem.getQuantity();
        }
        return total;
    }

    /**
     * Matches on product id alone, so lines for the same product at different price indexes are
     * added together.
     */
    public int getCount( final kcProduct product ) {
        int total = 0;
        for( ProductOrderItem productOrderItem : mOrderPad ) {
            if( product.getId() == productOrderItem.getProduct().getId() ) {
                total += productOrderItem.getQuantity();
            }
        }
        return total;
    }

    public String formatAmount( BigDecimal price ) {
        return LocalMoneyFormatUtils.formatAmount( price, getCurrency() );
    }

    public String getCurrency() {
        return mUserModel.getServerCurrencyCode();
    }

    /**
     * The event is posted only when the tip actually changes, so setting the same value again
     * notifies no one.
     */
    public void setTipAmount( BigDecimal tipAmount ) {
        if( !BigDecimalUtils.equals( this.mTipAmount, tipAmount ) ) {
            this.mTipAmount = tipAmount;
            sendOrderUpdateEvent();
        }
    }

    /**
     * True only for a pad of exactly one line whose product carries NO_VAT_ID.
     */
    public boolean isOrderFromTerminalMode() {
        return mOrderPad.size()==1 && mOrderPad.get(0).getProduct().getVatId() == NO_VAT_ID;
    }

    public BigDecimal getGrossAmount() {
        return calculateAmounts().grossAmount();
    }

    public String getGross() {
        return LocalMoneyFormatUtils.formatAmount( calculateAmounts().grossAmount(), getCurrency() );
    }

    /**
     * Groups lines by VAT id, converts each line's net amount to gross with that group's rate, and
     * sums per group. Only the group's net total is rounded here; the group's tax is its gross sum
     * minus that rounded net. The subtotal passed on is gross minus tax, which equals the sum of
     * rounded net totals. A VAT id with no rate leaves gross equal to net, so that group adds zero
     * tax.
     */
    public kcAmountDetails calculateAmounts() {
        Map<Integer, List<ProductOrderItem>> itemsByVat = new HashMap<>();

        for( ProductOrderItem productOrderItem : mOrderPad ) {
            final int vatId = productOrderItem.getProduct().getVatId();
            List<ProductOrderItem> items = itemsByVat.get( vatId );

            if( items == null ) {
                items = new ArrayList<>();
                itemsByVat.put( vatId, items );
            }

            items.add( productOrderItem );
        }

        BigDecimal grossTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;

        for( Map.Entry<Integer,List<ProductOrderItem>> entry : itemsByVat.entrySet() ) {
            int vatId = entry.getKey();
            VatRate vatRate = mUserModel.getVatRate( vatId );
            BigDecimal netTotal = BigDecimal.ZERO;
            BigDecimal grossNetTotal = BigDecimal.ZERO;

            List<ProductOrderItem> value = entry.getValue();
            for( ProductOrderItem orderItem : value ) {
                BigDecimal itemPrice = orderItem.getNetBalance();
                final BigDecimal grossAmount;
                if (vatRate == null) {
                    grossAmount = itemPrice;
                } else {
                    grossAmount = MoneyUtils.calculateGrossPrice(itemPrice, vatRate.getRateValue());
                }
                netTotal = netTotal.add( itemPrice );
                grossNetTotal = grossNetTotal.add( grossAmount );
            }

            // Rounding net before subtracting keeps each group's net plus tax equal to its gross
            // sum.
            netTotal = LocalMoneyFormatUtils.roundAmount( netTotal );

            taxTotal = taxTotal.add( grossNetTotal.subtract( netTotal ) );
            grossTotal = grossTotal.add( grossNetTotal );
        }

        return new kcAmountDetails( grossTotal,
                                    // remove tax and the operation should go back to the original value
                                    grossTotal.subtract( taxTotal ),
                                    taxTotal,
                                    mTipAmount );
    }


    public void setCardInfo(CardReaderDevice.CardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    public CardReaderDevice.CardInfo getCardInfo() {
        return mCardInfo;
    }

    /**
     * Leaves items, tip and transaction ids untouched.
     */
    public void clearCardAndCustomerData() {
        setCardInfo(null);
        setSignature(null);
        setCustomerPhone(null);
    }

    private void resetClientUniqueTransactionId() {
        mClientUniqueTransactionId = UUID.randomUUID().toString();
    }

    /**
     * Empties the whole sale, including the custom item counter and the client unique id, so the
     * next order gets a new UUID.
     */
    public void clearOrderPad() {
        mOrderPad.clear();
        setTipAmount(BigDecimal.ZERO);
        clearCardAndCustomerData();
        mCustomItemId = 0;
        mPaymentType = -1;
        resetClientUniqueTransactionId();
        resetPassThroughParams();
    }

    /**
     * Unlike clearOrderPad this keeps the items, the tip and the custom item counter, so the same
     * basket can be paid again under a new client id.
     */
    public void resetTransactionDetails() {
        mPaymentType = -1;
        clearCardAndCustomerData();
        resetClientUniqueTransactionId();
        resetPassThroughParams();
    }

    /**
     * Clears only the ids returned for the last transaction; the transaction id becomes null here
     * although a new model starts it as an empty string.
     */
    public void resetServerTransactionDetails() {
        mServerTransactionId = null;
        mTransactionCode = null;
        mTransaction = null;
        mTransactionUniqueId = null;
    }

    public ProductOrderItem getOrderItem( int position ) {
        return mOrderPad.get( position );
    }

    /**
     * Returns the first line with the same product id and price index, or null for a null product
     * or no match.
     */
    private ProductOrderItem getOrderItem( final kcProduct product, final int priceIdx ) {
        if( product == null ) {
            return null;
        }
        for( ProductOrderItem item : mOrderPad ) {
            if( item.equals( product, priceIdx ) ) {
                return item;
            }
        }
        return null;
    }

    public void addOrderItem( final kcProduct product, final int priceIndex ) {
        this.addOrderItem( product, priceIndex, 1 );
    }

    /**
     * A custom product is given the next lower negative id (-1, then -2, ...) before the lookup. A
     * negative quantity lowers an existing line: with 5 units, -2 leaves 3; with 2 units, -3
     * clamps to 0 and the line is removed. Zero or positive quantities create the line if needed
     * and add to it. An update event is posted on every call. Returns true only when a line was
     * removed.
     */
    public boolean addOrderItem( final kcProduct product, final int priceIndex, final int quantity ) {
        boolean removed;
        if( product.isCustomItem() ) {
            product.setId( --mCustomItemId );
        }

        ProductOrderItem existingItem = getOrderItem( product, priceIndex );

        removed = false;

        if( quantity < 0 ) {
            // Handle removals
            if( existingItem != null ) {
                int changeAmount = Math.max(0, existingItem.getQuantity() + quantity);
                if( changeAmount == 0 ) {
                    // Is last item in cart quantity so need to delete it
                    int idx = mOrderPad.size();
                    // Scans from the end and stops at the first match, so at most one line is
                    // removed.
                    while( !removed && --idx >= 0 ) {
                        if( mOrderPad.get( idx )
                                .equals( product, priceIndex ) ) {
                            mOrderPad.remove( idx );
                            removed = true;
                        }
                    }
                } else {
                    existingItem.addQuantity( quantity );
                }
            }
        } else {
            // Handle insertions
            if( existingItem == null ) {
                existingItem = new ProductOrderItem( product, priceIndex );
                mOrderPad.add( existingItem );
            }
            existingItem.addQuantity( quantity );
        }

        sendOrderUpdateEvent();

        return removed;
    }

    /**
     * Builds an array of {id, quantity} for catalog lines with a positive quantity, skipping
     * custom items. Returns null rather than an empty array when nothing qualifies.
     */
    public Object getJsonPriceIds() {
        JSONArray jsonArray = null;

        for( ProductOrderItem productOrderItem : mOrderPad ) {
            int quantity = productOrderItem.getQuantity();
            if( quantity > 0 && !productOrderItem.getProduct().isCustomItem() ) {
                JSONObject itemData = new JSONObject();
                jsonUtil.setInt( itemData, "id", productOrderItem.getPriceId() );
                jsonUtil.setInt( itemData, "quantity", quantity );

                if( jsonArray == null ) {
                    jsonArray = new JSONArray();
                }

                jsonArray.put( itemData );
            }
        }

        return jsonArray;
    }

    /**
     * Sends custom items by title and amount rather than by price id; the amount is the product's
     * net price at index 0 formatted with the backend five-digit format. vat_id is included only
     * when the VAT id is neither 0 nor NO_VAT_ID. Returns null when there are no custom lines with
     * a positive quantity.
     */
    public Object getJsonCustomItems() {
        JSONArray jsonArray = null;

        for( ProductOrderItem productOrderItem : mOrderPad ) {
            int quantity = productOrderItem.getQuantity();
            if( quantity > 0 ) {
                kcProduct product = productOrderItem.getProduct();
                if( product.isCustomItem() ) {
                    JSONObject itemData = new JSONObject();

                    jsonUtil.setString( itemData, "title", product.getTitle() );
                    jsonUtil.setString( itemData, "amount",
                            BackendMoneyFormatUtils.getStandard5DigitNF()
                                    .format( product.getNetBalance( 0 ) ) );

                    if( product.getVatId() != 0 && product.getVatId()!=NO_VAT_ID ) {
                        jsonUtil.setInt( itemData, "vat_id", product.getVatId() );
                    }

                    jsonUtil.setInt( itemData, "quantity", quantity );

                    if( jsonArray == null ) {
                        jsonArray = new JSONArray();
                    }
                    jsonArray.put( itemData );
                }
            }
        }

        return jsonArray;
    }

    public void sendOrderUpdateEvent() {
        CoreState.getBus().post( new OrderUpdatedEvent() );
    }

    public void addPassThroughParams( final Map<String, Object> data ) {
        getPassThroughParams().put( data );
    }

    /**
     * Created on first access, so callers never receive null and resetPassThroughParams only needs
     * to drop the reference.
     */
    public Params getPassThroughParams() {
        if( mPassThroughParams == null ) {
            // Automatically create passThrough data for where
            // it was not specified.
            mPassThroughParams = new Params();
        }
        return mPassThroughParams;
    }

    private void setPassThroughParams( final Params passThroughParams ) {
        mPassThroughParams = passThroughParams;
    }

    public void resetPassThroughParams() {
        // Lets have a fresh set of pass through data
        setPassThroughParams( null );
    }

    /**
     * One order line: a product at one price index. Quantity starts at 0 and only changes through
     * addQuantity.
     */
    static public class ProductOrderItem {
        private final kcProduct mProduct;
        private final int mPriceIndex;
        private int mQuantity;

        public ProductOrderItem( final kcProduct product, final int priceIdx ) {
            mProduct = product;
            mPriceIndex = priceIdx;
        }

        /**
         * Unit net price times quantity, so 2.50 at quantity 3 gives 7.50.
         */
        BigDecimal getNetBalance() {
            return mProduct.getNetBalance( mPriceIndex )
                    .multiply( new BigDecimal( mQuantity ) );
        }

        public String getLabel() {
            return mProduct.getPriceLabelOnly( mPriceIndex );
        }

        public int getPriceId() { return mProduct.getPriceIdFrom( mPriceIndex ); }

        public kcProduct getProduct() { return mProduct; }

        public int getPriceIndex() { return mPriceIndex; }

        public int getQuantity() { return mQuantity; }

        public void addQuantity( int quantity ) { mQuantity += quantity; }

        /**
         * An overload, not Object.equals: two lines match when both price index and product id
         * agree.
         */
        public boolean equals( final kcProduct product, final int priceIdx ) {
            return priceIdx == mPriceIndex
                    && product.getId() == getProduct().getId();
        }
    }

    /**
     * Immutable result of calculateAmounts; every amount is rounded once in the constructor to the
     * local number of decimal places.
     */
    public static class kcAmountDetails {
        private final BigDecimal mGrossAmount;
        private final BigDecimal mSubTotalAmount;
        private final BigDecimal mTaxAmount;
        private final BigDecimal mTipAmount;

        public kcAmountDetails(final BigDecimal grossAmount, final BigDecimal subtotal,
                               final BigDecimal tax, final BigDecimal tipAmount) {
            this(grossAmount, subtotal, tax, tipAmount, LocalMoneyFormatUtils.getDecimalPlaces());
        }

        private kcAmountDetails(final BigDecimal grossAmount, final BigDecimal subtotal,
                                final BigDecimal tax, final BigDecimal tipAmount,
                                final int decimalPlaces) {
            mGrossAmount = LocalMoneyFormatUtils.roundAmount(grossAmount, decimalPlaces);
            mSubTotalAmount = LocalMoneyFormatUtils.roundAmount(subtotal, decimalPlaces);
            mTaxAmount = LocalMoneyFormatUtils.roundAmount(tax, decimalPlaces);
            mTipAmount = LocalMoneyFormatUtils.roundAmount(tipAmount, decimalPlaces);
        }

        public BigDecimal grossAmount() {
            return mGrossAmount;
        }

        public BigDecimal subTotalAmount() {
            return mSubTotalAmount;
        }

        public BigDecimal taxAmount() {
            return mTaxAmount;
        }

        public BigDecimal tipAmount() {
            return mTipAmount;
        }

        /**
         * The amount to charge: rounded gross plus rounded tip.
         */
        public BigDecimal totalAmount() {
            return grossAmount().add(tipAmount());
        }
    }
}
