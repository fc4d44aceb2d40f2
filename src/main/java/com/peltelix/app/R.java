package com.peltelix.app;

public final class R {
   private R() {}

   public static final class attr {
      public static int axBasket = 2130903110;
      public static int axBg = 2130903111;
      public static int axBorder = 2130903112;
      public static int axCard = 2130903113;
      public static int axCardPressed = 2130903114;
      public static int axCtaEnd = 2130903115;
      public static int axCtaStart = 2130903116;
      public static int axDanger = 2130903117;
      public static int axFill = 2130903118;
      public static int axGold = 2130903119;
      public static int axLockOverlay = 2130903120;
      public static int axMuted = 2130903121;
      public static int axOnPrimary = 2130903122;
      public static int axPrimary = 2130903123;
      public static int axText = 2130903124;

      private attr() {}
   }

   public static final class color {
      public static int ax_background = 2131034141;
      public static int ax_border = 2131034142;
      public static int ax_card = 2131034143;
      public static int ax_card_pressed = 2131034144;
      public static int ax_foreground = 2131034145;
      public static int ax_muted = 2131034146;
      public static int ax_muted_foreground = 2131034147;
      public static int ax_neon_gold = 2131034148;
      public static int ax_neon_red = 2131034149;
      public static int ax_primary = 2131034150;
      public static int ax_secondary = 2131034151;
      public static int ax_white = 2131034152;

      private color() {}
   }

   public static final class drawable {
      public static int basket_bg = 2131165305;
      public static int bg_badge_18 = 2131165306;
      public static int bg_bonus_strip = 2131165307;
      public static int bg_chip_exit = 2131165308;
      public static int bg_chip_food = 2131165309;
      public static int game_item_bg = 2131165342;
      public static int ic_clock = 2131165353;
      public static int ic_game_airhockey = 2131165355;
      public static int ic_game_airhockey_neon = 2131165356;
      public static int ic_game_archery_neon = 2131165357;
      public static int ic_game_backgammon = 2131165358;
      public static int ic_game_backgammon_neon = 2131165359;
      public static int ic_game_blackjack = 2131165360;
      public static int ic_game_blackjack_neon = 2131165361;
      public static int ic_game_carrom_neon = 2131165362;
      public static int ic_game_checkers_neon = 2131165363;
      public static int ic_game_chess_neon = 2131165364;
      public static int ic_game_chinesecheckers_neon = 2131165365;
      public static int ic_game_coloring = 2131165366;
      public static int ic_game_coloring_neon = 2131165367;
      public static int ic_game_cuppong = 2131165368;
      public static int ic_game_cuppong_neon = 2131165369;
      public static int ic_game_dominoes_neon = 2131165370;
      public static int ic_game_dotsboxes_neon = 2131165371;
      public static int ic_game_drawguess_neon = 2131165372;
      public static int ic_game_findmatch = 2131165373;
      public static int ic_game_findmatch_neon = 2131165374;
      public static int ic_game_fourinarow_neon = 2131165375;
      public static int ic_game_ludo2_neon = 2131165376;
      public static int ic_game_mahjong_neon = 2131165377;
      public static int ic_game_mancala_neon = 2131165378;
      public static int ic_game_memorymatch = 2131165379;
      public static int ic_game_memorymatch_neon = 2131165380;
      public static int ic_game_patternduel = 2131165381;
      public static int ic_game_plasmahockey = 2131165382;
      public static int ic_game_plasmahockey_neon = 2131165383;
      public static int ic_game_poker = 2131165384;
      public static int ic_game_roulette = 2131165385;
      public static int ic_game_roulette_neon = 2131165386;
      public static int ic_game_skyline_neon = 2131165387;
      public static int ic_game_snake = 2131165388;
      public static int ic_game_snakesladders_neon = 2131165389;
      public static int ic_game_stormtower_neon = 2131165390;
      public static int ic_game_tictactoe = 2131165391;
      public static int ic_game_truthordare = 2131165392;
      public static int ic_game_truthordare_neon = 2131165393;
      public static int ic_game_uno = 2131165394;
      public static int ic_game_uno_neon = 2131165395;
      public static int ic_launcher = 2131165397;
      public static int ic_oakmenu = 2131165405;
      public static int ic_users = 2131165407;
      public static int menu_item_card_bg = 2131165429;
      public static int oakmenu_logo_white = 2131165481;
      public static int overlay_btn_bg = 2131165482;
      public static int overlay_card_bg = 2131165483;
      public static int payment_card_bg = 2131165484;
      public static int payment_tile_bg = 2131165485;
      public static int t_basket = 2131165486;
      public static int t_card = 2131165487;
      public static int t_card_primary = 2131165488;
      public static int t_cta = 2131165489;
      public static int t_fill = 2131165490;
      public static int t_selected = 2131165491;
      public static int t_tile = 2131165492;

      private drawable() {}
   }

   public static final class font {
      public static int orbitron_bold = 2131230720;
      public static int orbitron_regular = 2131230721;
      public static int orbitron_semibold = 2131230722;
      public static int rajdhani_bold = 2131230723;
      public static int rajdhani_medium = 2131230724;
      public static int rajdhani_regular = 2131230725;
      public static int rajdhani_semibold = 2131230726;
      public static int sacramento_script = 2131230727;
      public static int space_mono_bold = 2131230728;
      public static int space_mono_regular = 2131230729;

      private font() {}
   }

   public static final class id {
      public static int badge18 = 2131296345;
      public static int basketBar = 2131296348;
      public static int basketBonus = 2131296349;
      public static int basketClear = 2131296350;
      public static int basketLines = 2131296351;
      public static int basketProgress = 2131296352;
      public static int basketScroll = 2131296353;
      public static int basketSummary = 2131296354;
      public static int btnAdmin = 2131296369;
      public static int btnBack = 2131296370;
      public static int btnClearBalance = 2131296371;
      public static int btnExit = 2131296372;
      public static int btnFive = 2131296373;
      public static int btnFood = 2131296374;
      public static int btnHelp = 2131296375;
      public static int btnMenu = 2131296376;
      public static int btnOfferNo = 2131296377;
      public static int btnOfferYes = 2131296378;
      public static int btnPinCancel = 2131296379;
      public static int btnPinEnter = 2131296380;
      public static int btnPlaceOrder = 2131296381;
      public static int btnRefreshGames = 2131296382;
      public static int btnSim10 = 2131296383;
      public static int btnSim20 = 2131296384;
      public static int btnSim5 = 2131296385;
      public static int btnTen = 2131296386;
      public static int btnTest = 2131296387;
      public static int btnTwenty = 2131296388;
      public static int categoryChips = 2131296394;
      public static int categoryScroll = 2131296395;
      public static int editPin = 2131296466;
      public static int gameCategoryChips = 2131296495;
      public static int gameCategoryScroll = 2131296496;
      public static int gmBasketBar = 2131296499;
      public static int gmBasketBonus = 2131296500;
      public static int gmBasketClear = 2131296501;
      public static int gmBasketLines = 2131296502;
      public static int gmBasketProgress = 2131296503;
      public static int gmBasketScroll = 2131296504;
      public static int gmBasketSummary = 2131296505;
      public static int gmCategoryChips = 2131296506;
      public static int gmCategoryScroll = 2131296507;
      public static int gmClose = 2131296508;
      public static int gmPanel = 2131296509;
      public static int gmPlaceOrder = 2131296510;
      public static int gmRecycler = 2131296511;
      public static int gmRight = 2131296512;
      public static int gmRule = 2131296513;
      public static int gmScrim = 2131296514;
      public static int homeBody = 2131296526;
      public static int imageGameIcon = 2131296536;
      public static int l_orig = 2131296548;
      public static int layoutAdmin = 2131296551;
      public static int layoutPin = 2131296552;
      public static int lockOverlay = 2131296562;
      public static int menuPane = 2131296589;
      public static int offerBody = 2131296643;
      public static int offerCard = 2131296644;
      public static int offerTitle = 2131296645;
      public static int playCta = 2131296677;
      public static int playCtaSub = 2131296678;
      public static int playerBadge = 2131296679;
      public static int recyclerGames = 2131296689;
      public static int recyclerMenu = 2131296690;
      public static int rightPane = 2131296694;
      public static int switchSimulation = 2131296761;
      public static int textAdminBalance = 2131296778;
      public static int textAutoReturn = 2131296779;
      public static int textCurrentBalance = 2131296780;
      public static int textGameLabel = 2131296782;
      public static int textMenuHeader = 2131296783;
      public static int textMenuRule = 2131296784;
      public static int textNoGames = 2131296785;
      public static int textOr = 2131296786;
      public static int textPayStatus = 2131296787;
      public static int textPaymentMethods = 2131296788;
      public static int textPlayerCount = 2131296789;
      public static int textSubtitle = 2131296793;
      public static int textTimer = 2131296794;
      public static int textTitle = 2131296795;
      public static int tileFiveLabel = 2131296806;
      public static int tileFiveMinutes = 2131296807;
      public static int tileFivePrice = 2131296808;
      public static int tileTenLabel = 2131296809;
      public static int tileTenMinutes = 2131296810;
      public static int tileTenPrice = 2131296811;
      public static int tileTwentyLabel = 2131296812;
      public static int tileTwentyMinutes = 2131296813;
      public static int tileTwentyPrice = 2131296814;

      private id() {}
   }

   public static final class layout {
      public static int activity_admin = 2131492892;
      public static int activity_game_menu = 2131492893;
      public static int activity_main = 2131492894;
      public static int activity_topup = 2131492895;
      public static int item_game = 2131492916;

      private layout() {}
   }

   public static final class mipmap {
      public static int ic_launcher = 2131623936;

      private mipmap() {}
   }

   public static final class string {
      public static int app_name = 2131820572;

      private string() {}
   }

   public static final class style {
      public static int OakMenu_AlertDialog = 2131886390;
      public static int OakMenu_AlertDialog_Compat = 2131886391;
      public static int Theme_PelteLix = 2131886627;
      public static int Theme_PelteLix_SidePanel = 2131886628;
      public static int Theme_PelteLix_Translucent = 2131886629;
      public static int ThemeOverlay_ITable_Forest = 2131886720;
      public static int ThemeOverlay_ITable_Fresh = 2131886721;
      public static int ThemeOverlay_ITable_Sky = 2131886722;

      private style() {}
   }

   public static final class xml {
      public static int device_admin = 2132017152;
      public static int usb_device_filter = 2132017154;

      private xml() {}
   }
}
