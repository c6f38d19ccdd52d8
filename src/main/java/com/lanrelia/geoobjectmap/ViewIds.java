package com.lanrelia.geoobjectmap;

// View id constants; names carry the hexadecimal resource id where the view's role is not shown.
public abstract class ViewIds {

	/**
	 * Every constant here is a view id compared with findViewById results or View.getId(), so each
	 * value must stay distinct. The hex name equals the decimal value: 0x7F0A0062 = 0x7F0A0000
	 * (2131361792) + 0x62 (98) = 2131361890.
	 */
	public static final int ID_7F0A0062 = 2131361890;
	public static final int ID_7F0A0176 = 2131362166;
	public static final int ID_7F0A021F = 2131362335;
	public static final int ID_7F0A0344 = 2131362628;
	public static final int ID_7F0A0063 = 2131361891;
	public static final int ID_7F0A0177 = 2131362167;
	public static final int ID_7F0A0220 = 2131362336;
	public static final int ID_7F0A0345 = 2131362629;
	public static final int ID_7F0A0064 = 2131361892;
	public static final int ID_7F0A0178 = 2131362168;
	public static final int ID_7F0A0221 = 2131362337;
	public static final int ID_7F0A0346 = 2131362630;
	public static final int ID_7F0A0065 = 2131361893;
	public static final int ID_7F0A0179 = 2131362169;
	public static final int ID_7F0A0222 = 2131362338;
	/**
	 * Hex 0x7F0A0348 (2131361792 + 840). OptionFragment looks up the CheckBox of each checkable
	 * list row by this id, inside the row layout it inflates.
	 */
	public static final int itemCheckboxId = 2131362632;
	public static final int ID_7F0A0067 = 2131361895;
	public static final int ID_7F0A017A = 2131362170;
	public static final int ID_7F0A0223 = 2131362339;
	public static final int ID_7F0A0349 = 2131362633;
	public static final int ID_7F0A0068 = 2131361896;
	public static final int ID_7F0A017B = 2131362171;
	public static final int ID_7F0A0224 = 2131362340;
	public static final int ID_7F0A034A = 2131362634;
	public static final int ID_7F0A006D = 2131361901;
	public static final int ID_7F0A017C = 2131362172;
	public static final int ID_7F0A0225 = 2131362341;
	public static final int ID_7F0A034B = 2131362635;
	public static final int ID_7F0A0072 = 2131361906;
	public static final int ID_7F0A017D = 2131362173;
	public static final int ID_7F0A0226 = 2131362342;
	public static final int ID_7F0A034C = 2131362636;
	public static final int ID_7F0A0075 = 2131361909;
	public static final int ID_7F0A017E = 2131362174;
	public static final int ID_7F0A0227 = 2131362343;
	public static final int ID_7F0A034D = 2131362637;
	public static final int ID_7F0A0076 = 2131361910;
	public static final int ID_7F0A0186 = 2131362182;
	public static final int ID_7F0A0228 = 2131362344;
	public static final int ID_7F0A0352 = 2131362642;
	public static final int ID_7F0A0077 = 2131361911;
	public static final int ID_7F0A0187 = 2131362183;
	public static final int ID_7F0A0229 = 2131362345;
	public static final int ID_7F0A0353 = 2131362643;
	public static final int ID_7F0A0079 = 2131361913;
	public static final int ID_7F0A0188 = 2131362184;
	public static final int ID_7F0A0313 = 2131362579;
	public static final int ID_7F0A0354 = 2131362644;
	public static final int ID_7F0A007A = 2131361914;
	public static final int ID_7F0A0189 = 2131362185;
	public static final int ID_7F0A0314 = 2131362580;
	public static final int ID_7F0A0355 = 2131362645;
	public static final int ID_7F0A007B = 2131361915;
	public static final int ID_7F0A018A = 2131362186;
	public static final int ID_7F0A0315 = 2131362581;
	public static final int ID_7F0A0356 = 2131362646;
	public static final int ID_7F0A007C = 2131361916;
	public static final int ID_7F0A018B = 2131362187;
	public static final int ID_7F0A0316 = 2131362582;
	public static final int ID_7F0A0357 = 2131362647;
	public static final int ID_7F0A007D = 2131361917;
	public static final int ID_7F0A018C = 2131362188;
	public static final int ID_7F0A0317 = 2131362583;
	public static final int ID_7F0A0358 = 2131362648;
	public static final int ID_7F0A007E = 2131361918;
	public static final int ID_7F0A018D = 2131362189;
	public static final int ID_7F0A0318 = 2131362584;
	public static final int ID_7F0A0359 = 2131362649;
	public static final int ID_7F0A007F = 2131361919;
	public static final int ID_7F0A018E = 2131362190;
	public static final int ID_7F0A0319 = 2131362585;
	public static final int ID_7F0A035B = 2131362651;
	public static final int ID_7F0A0080 = 2131361920;
	public static final int ID_7F0A018F = 2131362191;
	public static final int ID_7F0A031A = 2131362586;
	public static final int ID_7F0A035C = 2131362652;
	public static final int ID_7F0A0081 = 2131361921;
	public static final int ID_7F0A0190 = 2131362192;
	public static final int ID_7F0A031C = 2131362588;
	public static final int ID_7F0A035D = 2131362653;
	public static final int ID_7F0A0083 = 2131361923;
	public static final int ID_7F0A0191 = 2131362193;
	public static final int ID_7F0A031E = 2131362590;
	public static final int ID_7F0A035F = 2131362655;
	public static final int ID_7F0A0084 = 2131361924;
	public static final int ID_7F0A0192 = 2131362194;
	public static final int ID_7F0A031F = 2131362591;
	public static final int ID_7F0A0360 = 2131362656;
	public static final int ID_7F0A0085 = 2131361925;
	public static final int ID_7F0A0193 = 2131362195;
	public static final int ID_7F0A0323 = 2131362595;
	public static final int ID_7F0A0361 = 2131362657;
	public static final int ID_7F0A0086 = 2131361926;
	/**
	 * Hex 0x7F0A019D (2131361792 + 413). OptionFragment uses it to find the option's toggle
	 * CheckBox. Its onClick also compares the clicked view's id against it, so this must match the
	 * toggle in the option layout.
	 */
	public static final int checkboxId = 2131362205;
	public static final int ID_7F0A0324 = 2131362596;
	public static final int ID_7F0A0362 = 2131362658;
	public static final int ID_7F0A0088 = 2131361928;
	/**
	 * Hex 0x7F0A019E. OptionFragment casts the view with this id to ExpandableHeightListView, so
	 * the layout must declare that type here.
	 */
	public static final int listViewId = 2131362206;
	public static final int ID_7F0A0325 = 2131362597;
	public static final int ID_7F0A0363 = 2131362659;
	public static final int ID_7F0A0089 = 2131361929;
	/**
	 * Hex 0x7F0A019F. This is the view whose height OptionFragment captures and animates between
	 * zero and the captured height.
	 */
	public static final int collapsibleViewId = 2131362207;
	public static final int ID_7F0A0326 = 2131362598;
	public static final int ID_7F0A0364 = 2131362660;
	/**
	 * The smallest value in the list, 0x7F0A0001 = 2131361793. All constants share the high half
	 * 0x7F0A and differ only in the low 16 bits.
	 */
	public static final int ID_7F0A0001 = 2131361793;
	public static final int ID_7F0A008A = 2131361930;
	/**
	 * Hex 0x7F0A01A0 (2131361792 + 416). OptionFragment casts this view to LinearLayout and calls
	 * updateViewLayout on it. The collapsible view must therefore be its direct child.
	 */
	public static final int containerId = 2131362208;
	public static final int ID_7F0A0327 = 2131362599;
	public static final int ID_7F0A0365 = 2131362661;
	public static final int ID_7F0A0046 = 2131361862;
	public static final int ID_7F0A008D = 2131361933;
	public static final int ID_7F0A01B1 = 2131362225;
	public static final int ID_7F0A0328 = 2131362600;
	public static final int ID_7F0A0366 = 2131362662;
	public static final int ID_7F0A0047 = 2131361863;
	public static final int ID_7F0A008E = 2131361934;
	public static final int ID_7F0A01B2 = 2131362226;
	public static final int ID_7F0A0329 = 2131362601;
	public static final int ID_7F0A0367 = 2131362663;
	public static final int ID_7F0A0048 = 2131361864;
	public static final int ID_7F0A008F = 2131361935;
	public static final int ID_7F0A01B4 = 2131362228;
	public static final int ID_7F0A032A = 2131362602;
	public static final int ID_7F0A0368 = 2131362664;
	public static final int ID_7F0A0049 = 2131361865;
	public static final int ID_7F0A0091 = 2131361937;
	public static final int ID_7F0A01B8 = 2131362232;
	public static final int ID_7F0A032B = 2131362603;
	public static final int ID_7F0A0369 = 2131362665;
	public static final int ID_7F0A004A = 2131361866;
	public static final int ID_7F0A0092 = 2131361938;
	public static final int ID_7F0A01B9 = 2131362233;
	public static final int ID_7F0A032D = 2131362605;
	public static final int ID_7F0A036A = 2131362666;
	public static final int ID_7F0A004B = 2131361867;
	public static final int ID_7F0A0093 = 2131361939;
	public static final int ID_7F0A01BA = 2131362234;
	public static final int ID_7F0A032E = 2131362606;
	public static final int ID_7F0A0379 = 2131362681;
	public static final int ID_7F0A004C = 2131361868;
	public static final int ID_7F0A0094 = 2131361940;
	public static final int ID_7F0A01BB = 2131362235;
	public static final int ID_7F0A032F = 2131362607;
	public static final int ID_7F0A037A = 2131362682;
	public static final int ID_7F0A004D = 2131361869;
	public static final int ID_7F0A0095 = 2131361941;
	public static final int ID_7F0A01BC = 2131362236;
	public static final int ID_7F0A0330 = 2131362608;
	public static final int ID_7F0A037B = 2131362683;
	public static final int ID_7F0A004E = 2131361870;
	public static final int ID_7F0A0161 = 2131362145;
	public static final int ID_7F0A01C6 = 2131362246;
	public static final int ID_7F0A0331 = 2131362609;
	public static final int ID_7F0A037D = 2131362685;
	public static final int ID_7F0A004F = 2131361871;
	public static final int ID_7F0A0166 = 2131362150;
	public static final int ID_7F0A01C7 = 2131362247;
	public static final int ID_7F0A0332 = 2131362610;
	public static final int ID_7F0A037E = 2131362686;
	public static final int ID_7F0A0050 = 2131361872;
	public static final int ID_7F0A0167 = 2131362151;
	public static final int ID_7F0A01CD = 2131362253;
	public static final int ID_7F0A0333 = 2131362611;
	public static final int ID_7F0A0385 = 2131362693;
	public static final int ID_7F0A0051 = 2131361873;
	public static final int ID_7F0A0168 = 2131362152;
	public static final int ID_7F0A01CE = 2131362254;
	public static final int ID_7F0A0334 = 2131362612;
	public static final int ID_7F0A0386 = 2131362694;
	public static final int ID_7F0A0054 = 2131361876;
	public static final int ID_7F0A0169 = 2131362153;
	public static final int ID_7F0A01CF = 2131362255;
	public static final int ID_7F0A0335 = 2131362613;
	public static final int ID_7F0A0388 = 2131362696;
	public static final int ID_7F0A0055 = 2131361877;
	public static final int ID_7F0A016A = 2131362154;
	public static final int ID_7F0A01D0 = 2131362256;
	public static final int ID_7F0A0336 = 2131362614;
	public static final int ID_7F0A0389 = 2131362697;
	public static final int ID_7F0A0056 = 2131361878;
	public static final int ID_7F0A016B = 2131362155;
	public static final int ID_7F0A01D1 = 2131362257;
	public static final int ID_7F0A0337 = 2131362615;
	public static final int ID_7F0A038E = 2131362702;
	public static final int ID_7F0A0057 = 2131361879;
	public static final int ID_7F0A016C = 2131362156;
	public static final int ID_7F0A01D2 = 2131362258;
	public static final int ID_7F0A0338 = 2131362616;
	public static final int ID_7F0A0390 = 2131362704;
	public static final int ID_7F0A0058 = 2131361880;
	public static final int ID_7F0A016D = 2131362157;
	public static final int ID_7F0A01D3 = 2131362259;
	public static final int ID_7F0A0339 = 2131362617;
	public static final int ID_7F0A0391 = 2131362705;
	public static final int ID_7F0A0059 = 2131361881;
	public static final int ID_7F0A016E = 2131362158;
	public static final int ID_7F0A0216 = 2131362326;
	public static final int ID_7F0A033A = 2131362618;
	public static final int ID_7F0A0392 = 2131362706;
	public static final int ID_7F0A005A = 2131361882;
	public static final int ID_7F0A016F = 2131362159;
	public static final int ID_7F0A0217 = 2131362327;
	public static final int ID_7F0A033B = 2131362619;
	public static final int ID_7F0A005B = 2131361883;
	public static final int ID_7F0A0170 = 2131362160;
	public static final int ID_7F0A0218 = 2131362328;
	public static final int ID_7F0A033C = 2131362620;
	public static final int ID_7F0A005C = 2131361884;
	public static final int ID_7F0A0171 = 2131362161;
	public static final int ID_7F0A0219 = 2131362329;
	public static final int ID_7F0A033D = 2131362621;
	public static final int ID_7F0A005D = 2131361885;
	public static final int ID_7F0A0172 = 2131362162;
	public static final int ID_7F0A021A = 2131362330;
	public static final int ID_7F0A0340 = 2131362624;
	public static final int ID_7F0A005F = 2131361887;
	public static final int ID_7F0A0173 = 2131362163;
	public static final int ID_7F0A021B = 2131362331;
	public static final int ID_7F0A0341 = 2131362625;
	public static final int ID_7F0A0060 = 2131361888;
	public static final int ID_7F0A0174 = 2131362164;
	public static final int ID_7F0A021C = 2131362332;
	public static final int ID_7F0A0342 = 2131362626;
	public static final int ID_7F0A0061 = 2131361889;
	public static final int ID_7F0A0175 = 2131362165;
	public static final int ID_7F0A021D = 2131362333;
	public static final int ID_7F0A0343 = 2131362627;

	public static final int buttonLogout = R.id.button_logout;
	public static final int buttonChangeEmailAddress = R.id.button_change_email_address;
	public static final int buttonChangePassword = R.id.button_change_password;
	public static final int buttonDeleteAccount = R.id.button_delete_account;
	public static final int textViewEmailAddress = R.id.text_view_email_address;
	public static final int textViewPassword = R.id.text_view_password;
	public static final int buttonLogin = R.id.button_login;
	public static final int buttonRegister = R.id.button_register;
	public static final int buttonPasswordReset = R.id.button_password_reset;
	public static final int editTextEmailAddress = R.id.edit_text_email_address;
	public static final int editTextPassword = R.id.edit_text_password;
	public static final int emailAddressEditText = R.id.email_address_edit_text;
	public static final int passwordEditText = R.id.password_edit_text;
	public static final int registerButton = R.id.register_button;
	public static final int infoList = R.id.info_list;
	public static final int infoHeaderText = R.id.info_header_text;
	public static final int infoItemIcon = R.id.info_item_icon;
	public static final int infoItemText = R.id.info_item_text;
	public static final int progressImageView = R.id.progress_image_view;
	public static final int webView = R.id.web_view;
	public static final int PICTURE_PAGER = R.id.picture_pager;
	public static final int tipButtonA = R.id.tip_button_a;
	public static final int tipButtonB = R.id.tip_button_b;
	public static final int tipButtonC = R.id.tip_button_c;
	public static final int tipButtonD = R.id.tip_button_d;
	public static final int tipButtonE = R.id.tip_button_e;
	public static final int tipButtonF = R.id.tip_button_f;
	public static final int tipButtonG = R.id.tip_button_g;
	public static final int textViewBottomDescWithEulaLink = R.id.text_view_bottom_desc_with_eula_link;
	public static final int timeOptionLayout = R.id.time_option_layout;
	public static final int timeOptionContent = R.id.time_option_content;
	public static final int timeOptionCheckBox = R.id.time_option_check_box;
	public static final int startTimeLabel = R.id.start_time_label;
	public static final int durationLabel = R.id.duration_label;
	public static final int startTimeButton = R.id.start_time_button;
	public static final int durationSpinner = R.id.duration_spinner;
	public static final int durationLayout = R.id.duration_layout;
	public static final int priceOptionLayout = R.id.price_option_layout;
	public static final int priceOptionContent = R.id.price_option_content;
	public static final int priceOptionCheckBox = R.id.price_option_check_box;
	public static final int lowPriceEdit = R.id.low_price_edit;
	public static final int highPriceEdit = R.id.high_price_edit;
	public static final int checkableListView = R.id.checkable_list_view;
	public static final int resIdU1 = R.id.selectable_item_name;
	public static final int resIdV1 = R.id.selectable_item_state;

}
