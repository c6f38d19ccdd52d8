/*
 * Holds one bath facility record as public fields on top of MapItemData and turns it into a
 * serializable SentoInfo.Builder through toSerializable. Every field is declared twice, once in
 * the record and once in the Builder, and has a matching assignment in the Builder constructor.
 * The Builder also builds lists of SelectableItem for the eleven spring types and the 22 features.
 * The static methods give label-and-key pairs, while the instance methods also attach each field's
 * int. Each item pairs a localized label with a snake_case key named after its field.
 */
package com.lannotro.sento_onsen_map;

import android.content.Context;

import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.SelectableItem;

import java.util.ArrayList;
import java.util.List;

public class SentoInfo extends MapItemData {
    //ビルダーを返すメソッド、
    @Override
    public Builder toSerializable(){
        // Each call returns a new Builder holding the field values as they are at this moment.
        // Later changes to this record's int and boolean fields do not reach it, and its String
        // fields refer to the same objects.
        return new Builder(this);
    }

    //フィールド変数にいれるものもここに記述しておかないと、
    //ビルダー自身にフィールド変数がない場合
    //その変数がベースからコピーされないから注意「
    //メンバ変数の並び順は
    //意識的に大きく分けるようにか、もしくは種類別にかいておく

    //共通
    public String name3;
    public String name2;

    public String accessInfo;
    public String nearestStation;

    /**
     * Opening and closing times of the first slot as text such as "26:30". The detail card parses
     * the closing time with TimeUtils.parseTime, and hours of 25 or more show as next-day times.
     */
    public String openFrom1;
    public String openTo1;

    /**
     * Optional second slot, shown on its own line below the first.
     */
    public String openFrom2;
    public String openTo2;
    /**
     * When true, the detail card shows only the all-day label and ignores both slots.
     */
    public boolean open24Hours;

    public String address;
    /**
     * Prices are kept as text and passed to PriceFormatter2.formatYenFromString for display; an
     * empty value leaves its line out.
     */
    public String priceAdult;
    public String priceChild;

    public String website;
    public String phone;
    public int bathCount;

    //設備サービス
    public int parking;
    /**
     * Like parking above, each int from here down to coldBath is passed by getFeatureSelections to
     * the SelectableItem that has its key.
     */
    public int restaurant;
    public int restingSpace;
    public int barrierFree;

    public int shampooBodysoap;
    public int yukata;
    public int towel;
    public int naturalSpring;

    public int kakenagashi;
    public int rotenburo;
    public int sauna;
    public int ganbanyoku;

    public int konyoku;
    public int massage;
    public int esthetic;
    public int publicBath;

    //ほかの
    public int accommodations;
    public int tattooFriendly;
    public int secretHotSpring;
    public int charter;

    public int dayTrip;
    public int coldBath;

    //温泉
    public int typeTanjun;
    /**
     * Together with typeTanjun above, these eleven type fields feed getTypeSelections in this
     * declaration order.
     */
    public int typeNisankatanso;
    public int typeTansansuiso;
    public int typeEnkabutsu;

    public int typeRyusanen;
    public int typeGantetsu;
    public int typeGanaluminium;
    public int typeGandouTetsu;

    public int typeIou;
    public int typeSansei;
    public int typeHousyanou;

    /**
     * Serializable form of a SentoInfo that also supplies the option and selection lists for
     * spring types and features.
     */
    public static class Builder extends SerializableMapItemData {
        /**
         * Java serialization rejects a Builder written under a different value, so changing this
         * breaks reading Builders that were saved earlier.
         */
        private static final long serialVersionUID = 302440018486132105L;

        //共通
        public String name3;
        /**
         * These fields repeat the outer class one for one, with the same names and types, and are
         * set from the record in the constructor.
         */
        public String name2;

        public String accessInfo;
        public String nearestStation;

        public String openFrom1;
        public String openTo1;

        public String openFrom2;
        public String openTo2;
        public boolean open24Hours;

        public String address;
        public String priceAdult;
        public String priceChild;

        public String website;
        public String phone;
        public int bathCount;

        //設備サービス
        public int parking;
        public int restaurant;
        public int restingSpace;
        public int barrierFree;

        public int shampooBodysoap;
        public int yukata;
        public int towel;
        public int naturalSpring;

        public int kakenagashi;
        public int rotenburo;
        public int sauna;
        public int ganbanyoku;

        public int konyoku;
        public int massage;
        public int esthetic;
        public int publicBath;

        //ほかの
        public int accommodations;
        public int tattooFriendly;
        public int secretHotSpring;
        public int charter;

        public int dayTrip;
        public int coldBath;

        //温泉
        public int typeTanjun;
        public int typeNisankatanso;
        public int typeTansansuiso;
        public int typeEnkabutsu;

        public int typeRyusanen;
        public int typeGantetsu;
        public int typeGanaluminium;
        public int typeGandouTetsu;

        public int typeIou;
        public int typeSansei;
        public int typeHousyanou;

        /**
         * base goes to the parent constructor first, and then each field is assigned straight from
         * it, so base must not be null. A field added to both classes but left out of this list
         * keeps its Java default, which is 0, false or null, in every Builder.
         */
        public Builder(SentoInfo base){
            super(base);
            this.name3 = base.name3;
            this.name2 = base.name2;

            this.accessInfo = base.accessInfo;
            this.nearestStation = base.nearestStation;

            this.openFrom1 =base.openFrom1;
            this.openTo1 =base.openTo1;

            this.openFrom2 =base.openFrom2;
            this.openTo2 =base.openTo2;
            this.open24Hours =base.open24Hours;

            this.address = base.address;
            this.priceAdult = base.priceAdult;
            this.priceChild = base.priceChild;

            this.website = base.website;
            this.phone = base.phone;
            this.bathCount = base.bathCount;

            //設備サービス
            this.parking =base.parking;
            this.restaurant =base.restaurant;
            this.restingSpace =base.restingSpace;
            this.barrierFree =base.barrierFree;

            this.shampooBodysoap =base.shampooBodysoap;
            this.yukata =base.yukata;
            this.towel =base.towel;
            this.naturalSpring =base.naturalSpring;

            this.kakenagashi =base.kakenagashi;
            this.rotenburo =base.rotenburo;
            this.sauna =base.sauna;
            this.ganbanyoku =base.ganbanyoku;

            this.konyoku =base.konyoku;
            this.massage =base.massage;
            this.esthetic =base.esthetic;
            this.publicBath =base.publicBath;

            //ほかの
            this.accommodations =base.accommodations;
            this.tattooFriendly =base.tattooFriendly;
            this.secretHotSpring =base.secretHotSpring;
            this.charter =base.charter;

            this.dayTrip =base.dayTrip;
            this.coldBath =base.coldBath;

            //温泉
            this.typeTanjun =base.typeTanjun;
            this.typeNisankatanso =base.typeNisankatanso;
            this.typeTansansuiso =base.typeTansansuiso;
            this.typeEnkabutsu =base.typeEnkabutsu;

            this.typeRyusanen =base.typeRyusanen;
            this.typeGantetsu =base.typeGantetsu;
            this.typeGanaluminium =base.typeGanaluminium;
            this.typeGandouTetsu =base.typeGandouTetsu;

            this.typeIou =base.typeIou;
            this.typeSansei =base.typeSansei;
            this.typeHousyanou =base.typeHousyanou;
        }

        /**
         * Static, so only a Context is needed, for the labels. Returns a new raw List of eleven
         * SelectableItem objects with no values, using the same keys in the same order as
         * getTypeSelections. Adding a spring type means a new string resource and a line in both
         * methods.
         */
        public static List getTypeOptions(Context context){
            List<SelectableItem> options = new ArrayList<SelectableItem>();

            options.add(new SelectableItem(context.getString(R.string.type_tanjun), "type_tanjun"));
            options.add(new SelectableItem(context.getString(R.string.type_nisankatanso), "type_nisankatanso"));
            options.add(new SelectableItem(context.getString(R.string.type_tansansuiso), "type_tansansuiso"));
            options.add(new SelectableItem(context.getString(R.string.type_enkabutsu), "type_enkabutsu"));

            options.add(new SelectableItem(context.getString(R.string.type_ryusanen), "type_ryusanen"));
            options.add(new SelectableItem(context.getString(R.string.type_gantetsu), "type_gantetsu"));
            options.add(new SelectableItem(context.getString(R.string.type_ganaluminium), "type_ganaluminium"));
            options.add(new SelectableItem(context.getString(R.string.type_gandou_tetsu), "type_gandou_tetsu"));

            options.add(new SelectableItem(context.getString(R.string.type_iou), "type_iou"));
            options.add(new SelectableItem(context.getString(R.string.type_sansei), "type_sansei"));
            options.add(new SelectableItem(context.getString(R.string.type_housyanou), "type_housyanou"));

            return options;
        }

        /**
         * Returns a new raw List of 22 label-and-key items, one for each feature field. The order
         * starts with day_trip and accommodations rather than following the field declarations,
         * and getFeatureSelections uses the same order.
         */
        public static List getFeatureOptions(Context context){
            List<SelectableItem> options = new ArrayList<SelectableItem>();

            options.add(new SelectableItem(context.getString(R.string.day_trip), "day_trip"));
            options.add(new SelectableItem(context.getString(R.string.accommodations), "accommodations"));
            options.add(new SelectableItem(context.getString(R.string.tattoo_friendly), "tattoo_friendly"));
            options.add(new SelectableItem(context.getString(R.string.secret_hot_spring), "secret_hot_spring"));
            options.add(new SelectableItem(context.getString(R.string.charter), "charter"));

            options.add(new SelectableItem(context.getString(R.string.parking), "parking"));
            options.add(new SelectableItem(context.getString(R.string.restaurant), "restaurant"));
            options.add(new SelectableItem(context.getString(R.string.resting_space), "resting_space"));
            options.add(new SelectableItem(context.getString(R.string.barrier_free), "barrier_free"));

            options.add(new SelectableItem(context.getString(R.string.shampoo_bodysoap), "shampoo_bodysoap"));
            options.add(new SelectableItem(context.getString(R.string.yukata), "yukata"));
            options.add(new SelectableItem(context.getString(R.string.towel), "towel"));
            options.add(new SelectableItem(context.getString(R.string.natural_spring), "natural_spring"));

            options.add(new SelectableItem(context.getString(R.string.kakenagashi), "kakenagashi"));
            options.add(new SelectableItem(context.getString(R.string.rotenburo), "rotenburo"));
            options.add(new SelectableItem(context.getString(R.string.sauna), "sauna"));
            options.add(new SelectableItem(context.getString(R.string.ganbanyoku), "ganbanyoku"));

            options.add(new SelectableItem(context.getString(R.string.konyoku), "konyoku"));
            options.add(new SelectableItem(context.getString(R.string.massage), "massage"));
            options.add(new SelectableItem(context.getString(R.string.esthetic), "esthetic"));

            options.add(new SelectableItem(context.getString(R.string.cold_bath), "cold_bath"));
            options.add(new SelectableItem(context.getString(R.string.public_bath), "public_bath"));

            return options;
        }

        /**
         * Same eleven items as getTypeOptions, each also given this Builder's int for that type.
         * For example, typeIou is passed into the constructor of the type_iou item.
         */
        public List getTypeSelections(Context context){
            List<SelectableItem> options = new ArrayList<SelectableItem>();

            options.add(new SelectableItem(context.getString(R.string.type_tanjun), "type_tanjun", typeTanjun));
            options.add(new SelectableItem(context.getString(R.string.type_nisankatanso), "type_nisankatanso", typeNisankatanso));
            options.add(new SelectableItem(context.getString(R.string.type_tansansuiso), "type_tansansuiso", typeTansansuiso));
            options.add(new SelectableItem(context.getString(R.string.type_enkabutsu), "type_enkabutsu", typeEnkabutsu));

            options.add(new SelectableItem(context.getString(R.string.type_ryusanen), "type_ryusanen", typeRyusanen));
            options.add(new SelectableItem(context.getString(R.string.type_gantetsu), "type_gantetsu", typeGantetsu));
            options.add(new SelectableItem(context.getString(R.string.type_ganaluminium), "type_ganaluminium", typeGanaluminium));
            options.add(new SelectableItem(context.getString(R.string.type_gandou_tetsu), "type_gandou_tetsu", typeGandouTetsu));

            options.add(new SelectableItem(context.getString(R.string.type_iou), "type_iou", typeIou));
            options.add(new SelectableItem(context.getString(R.string.type_sansei), "type_sansei", typeSansei));
            options.add(new SelectableItem(context.getString(R.string.type_housyanou), "type_housyanou", typeHousyanou));

            return options;
        }

        /**
         * Same 22 items and order as getFeatureOptions, each with its field's int. Keys are
         * snake_case while fields are camelCase, so resting_space takes restingSpace and cold_bath
         * takes coldBath.
         */
        public List getFeatureSelections(Context context){
            List<SelectableItem> options = new ArrayList<SelectableItem>();

            options.add(new SelectableItem(context.getString(R.string.day_trip), "day_trip", dayTrip));
            options.add(new SelectableItem(context.getString(R.string.accommodations), "accommodations", accommodations));
            options.add(new SelectableItem(context.getString(R.string.tattoo_friendly), "tattoo_friendly", tattooFriendly));
            options.add(new SelectableItem(context.getString(R.string.secret_hot_spring), "secret_hot_spring", secretHotSpring));
            options.add(new SelectableItem(context.getString(R.string.charter), "charter", charter));

            options.add(new SelectableItem(context.getString(R.string.parking), "parking", parking));
            options.add(new SelectableItem(context.getString(R.string.restaurant), "restaurant", restaurant));
            options.add(new SelectableItem(context.getString(R.string.resting_space), "resting_space", restingSpace));
            options.add(new SelectableItem(context.getString(R.string.barrier_free), "barrier_free", barrierFree));

            options.add(new SelectableItem(context.getString(R.string.shampoo_bodysoap), "shampoo_bodysoap", shampooBodysoap));
            options.add(new SelectableItem(context.getString(R.string.yukata), "yukata", yukata));
            options.add(new SelectableItem(context.getString(R.string.towel), "towel", towel));
            options.add(new SelectableItem(context.getString(R.string.natural_spring), "natural_spring", naturalSpring));

            options.add(new SelectableItem(context.getString(R.string.kakenagashi), "kakenagashi", kakenagashi));
            options.add(new SelectableItem(context.getString(R.string.rotenburo), "rotenburo", rotenburo));
            options.add(new SelectableItem(context.getString(R.string.sauna), "sauna", sauna));
            options.add(new SelectableItem(context.getString(R.string.ganbanyoku), "ganbanyoku", ganbanyoku));

            options.add(new SelectableItem(context.getString(R.string.konyoku), "konyoku", konyoku));
            options.add(new SelectableItem(context.getString(R.string.massage), "massage", massage));
            options.add(new SelectableItem(context.getString(R.string.esthetic), "esthetic", esthetic));

            options.add(new SelectableItem(context.getString(R.string.cold_bath), "cold_bath", coldBath));
            options.add(new SelectableItem(context.getString(R.string.public_bath), "public_bath", publicBath));

            return options;
        }

    }
}
