/*
 * Carries the details of one payment transaction (card, product lines, identifiers, amounts,
 * currency, status, payment type, entry mode and installments) so Android can pass it between
 * components through a Parcel. The outer class and its nested Card and Product types each write
 * their fields in a fixed order in writeToParcel. Each reads them back in that same order in a
 * constructor that takes a Parcel, which is reached through the type's CREATOR. Nullable numbers
 * and the product list are preceded by a one-byte presence flag. The class has no setters, and the
 * getters return fields as stored.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TransactionInfo implements Parcelable {
    Card mCard;
    List<Product> mProducts;
    String mTransactionCode;
    String mForeignTransactionId;
    String mMerchantCode;
    /**
     * Boxed Double and Integer fields can be null, and the parcel format keeps null apart from
     * zero with a flag byte, so an amount of 0.0 and a missing amount come back as different
     * values.
     */
    Double mAmount;
    Double mTipAmount;
    Double mVatAmount;
    String mCurrency;
    String mStatus;
    String mPaymentType;
    String mEntryMode;
    Integer mInstallments;

    /**
     * Parcelled as two strings, last four digits first; Parcel string writes keep null, so either
     * may be null after a round trip.
     */
    public static class Card implements Parcelable {
        /**
         * Binds this field to the JSON key named in the annotation when parsed with Gson.
         */
        @SerializedName("last_4_digits")
        String mLast4Digits;

        String mType;

        public String getLast4Digits() {
            return mLast4Digits;
        }

        public String getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "Card{" +
                    "last4Digits='" + mLast4Digits + '\'' +
                    ", type='" + mType + '\'' +
                    '}';
        }

        /**
         * Reads back exactly the two strings written by writeToParcel, in the same order; swapping
         * either side would put the card type into the digits field.
         */
        protected Card(Parcel in) {
            mLast4Digits = in.readString();
            mType = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mLast4Digits);
            dest.writeString(mType);
        }

        /**
         * Android calls this CREATOR to rebuild a Card when readValue meets one inside a
         * TransactionInfo parcel.
         */
        public static final Creator<Card> CREATOR = new Creator<Card>() {
            @Override
            public Card createFromParcel(Parcel in) {
                return new Card(in);
            }

            @Override
            public Card[] newArray(int size) {
                return new Card[size];
            }
        };
    }

    private static class Product implements Parcelable {
        String mName;
        Double mPrice;
        Integer mQuantity;

        public String getName() {
            return mName;
        }

        public Double getPrice() {
            return mPrice;
        }

        public Integer getQuantity() {
            return mQuantity;
        }

        @Override
        public String toString() {
            return "Product{" +
                    "name='" + mName + '\'' +
                    ", price=" + mPrice +
                    ", quantity=" + mQuantity +
                    '}';
        }

        /**
         * Each nullable number is stored as a flag byte, followed by the value only when present.
         * A price of 2.5 writes byte 1 then 2.5, while a null price writes byte 0 and nothing
         * else, so the flag must be tested before reading a double.
         */
        protected Product(Parcel in) {
            mName = in.readString();
            if (in.readByte() == 0) {
                mPrice = null;
            } else {
                mPrice = in.readDouble();
            }
            if (in.readByte() == 0) {
                mQuantity = null;
            } else {
                mQuantity = in.readInt();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
            // Mirror of the constructor: name, then the price flag and value, then the quantity
            // flag and value.
            if (mPrice == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeDouble(mPrice);
            }
            if (mQuantity == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(mQuantity);
            }
        }

        /**
         * readList in the outer constructor uses this to build each Product in the products list.
         */
        public static final Creator<Product> CREATOR = new Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel in) {
                return new Product(in);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };
    }

    public Card getCard() {
        return mCard;
    }

    public List<Product> getProducts() {
        return mProducts;
    }

    public String getTransactionCode() {
        return mTransactionCode;
    }

    public String getForeignTransactionId() {
        return mForeignTransactionId;
    }

    public String getMerchantCode() {
        return mMerchantCode;
    }

    public Double getAmount() {
        return mAmount;
    }

    public Double getTipAmount() {
        return mTipAmount;
    }

    public Double getVatAmount() {
        return mVatAmount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public String getEntryMode() {
        return mEntryMode;
    }

    public Integer getInstallments() {
        return mInstallments;
    }

    @Override
    public String toString() {
        return "TransactionInfo{" +
                "card=" + mCard +
                ", products=" + mProducts +
                ", transactionCode='" + mTransactionCode + '\'' +
                ", foreignTransactionId='" + mForeignTransactionId + '\'' +
                ", merchantCode='" + mMerchantCode + '\'' +
                ", amount=" + mAmount +
                ", tipAmount=" + mTipAmount +
                ", vatAmount=" + mVatAmount +
                ", currency='" + mCurrency + '\'' +
                ", status='" + mStatus + '\'' +
                ", paymentType='" + mPaymentType + '\'' +
                ", entryMode='" + mEntryMode + '\'' +
                ", installments=" + mInstallments +
                '}';
    }

    protected TransactionInfo(Parcel in) {
        // readValue handles a null card as well as a present one because writeValue records a type
        // tag first; the class loader lets the parcel find Card's CREATOR.
        mCard = (Card) in.readValue(Card.class.getClassLoader());
        // Flag 0x01 means a list follows. A null list stays null after the round trip, while an
        // empty list comes back as an empty ArrayList.
        if (in.readByte() == 0x01) {
            mProducts = new ArrayList<Product>();
            // readList appends into the supplied list, so a fresh list has to exist before the
            // call.
            in.readList(mProducts, Product.class.getClassLoader());
        } else {
            mProducts = null;
        }
        mTransactionCode = in.readString();
        mForeignTransactionId = in.readString();
        mMerchantCode = in.readString();
        // On read, any nonzero flag counts as present, although the writer only writes 0 or 1.
        if (in.readByte() == 0) {
            mAmount = null;
        } else {
            mAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            mTipAmount = null;
        } else {
            mTipAmount = in.readDouble();
        }
        if (in.readByte() == 0) {
            mVatAmount = null;
        } else {
            mVatAmount = in.readDouble();
        }
        mCurrency = in.readString();
        mStatus = in.readString();
        mPaymentType = in.readString();
        mEntryMode = in.readString();
        if (in.readByte() == 0) {
            mInstallments = null;
        } else {
            mInstallments = in.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field. A new field has to be
        // inserted at the same position in both, or every later read is shifted and yields wrong
        // values.
        dest.writeValue(mCard);
        if (mProducts == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            // writeList writes the size and then each Product through writeValue, which the
            // constructor's readList undoes.
            dest.writeList(mProducts);
        }
        dest.writeString(mTransactionCode);
        dest.writeString(mForeignTransactionId);
        dest.writeString(mMerchantCode);
        if (mAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(mAmount);
        }
        if (mTipAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(mTipAmount);
        }
        if (mVatAmount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(mVatAmount);
        }
        dest.writeString(mCurrency);
        dest.writeString(mStatus);
        dest.writeString(mPaymentType);
        dest.writeString(mEntryMode);
        if (mInstallments == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(mInstallments);
        }
    }

    /**
     * Android calls this to unparcel a TransactionInfo; newArray serves typed array creation for
     * parcelled arrays.
     */
    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in);
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
