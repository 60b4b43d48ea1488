package com.velvaro;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int erbackbutton = 2131165329;
        public static final int erfavorite = 2131165330;
        public static final int erfavoriteon = 2131165331;
        public static final int ergenericbutton = 2131165332;
        public static final int ergif = 2131165333;
        public static final int erhistorybutton = 2131165334;
        public static final int ericonloading = 2131165335;
        public static final int ericonrounding = 2131165336;
        public static final int erinfo = 2131165337;
        public static final int erinfopage1 = 2131165338;
        public static final int erinfopage2 = 2131165339;
        public static final int erinfopage3 = 2131165340;
        public static final int erphoto = 2131165341;
        public static final int errescan = 2131165342;
        public static final int errescandisabled = 2131165343;
        public static final int errescanenabled = 2131165344;
        public static final int erswitchcamera = 2131165345;
        public static final int ertoolbarbackground = 2131165346;
        public static final int ertoolbarclose = 2131165347;
        public static final int ertoolbaropen = 2131165348;
        public static final int ertoolbarscale = 2131165349;
        public static final int ertorch = 2131165350;
        public static final int erzapbuttonsmall = 2131165351;

        private drawable() {
        }

    }

    public static final class id {
        public static final int LinearLayout1 = 2131230723;
        public static final int RelativeLayout1 = 2131230725;
        public static final int TextView01 = 2131230728;
        public static final int erActionBar = 2131230877;
        public static final int erAgeDatePicker = 2131230878;
        public static final int erArView = 2131230879;
        public static final int erBaseActivityFragment = 2131230880;
        public static final int erBaseActivityTitle = 2131230881;
        public static final int erCameraAccessDeniedText = 2131230882;
        public static final int erCountryButton = 2131230883;
        public static final int erFavorite = 2131230884;
        public static final int erFragmentContainer = 2131230885;
        public static final int erGif = 2131230886;
        public static final int erHistory = 2131230887;
        public static final int erHistoryFragmentPager = 2131230888;
        public static final int erHistoryFrameView = 2131230889;
        public static final int erHistoryIcon = 2131230890;
        public static final int erHistoryTitle = 2131230891;
        public static final int erHowToViewPager = 2131230892;
        public static final int erInfo = 2131230893;
        public static final int erLeftButton = 2131230894;
        public static final int erPermissionCancelButton = 2131230895;
        public static final int erPermissionDenied = 2131230896;
        public static final int erPermissionProgressBar = 2131230897;
        public static final int erPermissionRetryButton = 2131230898;
        public static final int erPermissionTrying = 2131230899;
        public static final int erPermissionsDetail = 2131230900;
        public static final int erPermissionsRelativeLayout = 2131230901;
        public static final int erPhoto = 2131230902;
        public static final int erRescan = 2131230903;
        public static final int erSaveButton = 2131230904;
        public static final int erSaveButtonLayout = 2131230905;
        public static final int erSaveLabel = 2131230906;
        public static final int erSaveProgress = 2131230907;
        public static final int erSaved = 2131230908;
        public static final int erShareButton = 2131230909;
        public static final int erShareChildView = 2131230910;
        public static final int erSharePleaseWait = 2131230911;
        public static final int erShareProgressBar = 2131230912;
        public static final int erShareProgressBarHolder = 2131230913;
        public static final int erShareProgressCircle = 2131230914;
        public static final int erShareRelative = 2131230915;
        public static final int erSwitchCamera = 2131230916;
        public static final int erToolbar = 2131230917;
        public static final int erToolbarClose = 2131230918;
        public static final int erToolbarOpen = 2131230919;
        public static final int erToolbarSeparator = 2131230920;
        public static final int erTorch = 2131230921;
        public static final int erVideoProgress = 2131230922;
        public static final int erVideoView = 2131230923;
        public static final int erZapButton = 2131230924;
        public static final int er_country_picker_listview = 2131230925;
        public static final int er_country_row_title = 2131230926;
        public static final int eragecheckscrollview = 2131230927;
        public static final int tab1 = 2131231107;
        public static final int textView1 = 2131231119;
        public static final int textView2 = 2131231120;
        public static final int textView3 = 2131231121;

        private id() {
        }

    }

    public static final class layout {
        public static final int eractivity = 2131427380;
        public static final int eragecheck = 2131427381;
        public static final int erbaseactivity = 2131427382;
        public static final int ercountrypicker = 2131427383;
        public static final int ercountryrow = 2131427384;
        public static final int erhistoryfragment = 2131427385;
        public static final int erhistorylistview = 2131427386;
        public static final int erhowtoview = 2131427387;
        public static final int erpermissionsactivity = 2131427388;
        public static final int ersavetodevice = 2131427389;
        public static final int erscenegraph = 2131427390;
        public static final int ersnapshot = 2131427391;
        public static final int ervideoview = 2131427392;

        private layout() {
        }
    }

    public static final class string {
        public static final int erAgeCheck = 2131624024;
        public static final int erAgeCheckFailMessage = 2131624025;
        public static final int erAgeCheckFailTitle = 2131624026;
        public static final int erAudioPermissionDetail = 2131624027;
        public static final int erAudioPermissionRequired = 2131624028;
        public static final int erBoringLegalBit = 2131624029;
        public static final int erCameraPermissionDetail = 2131624030;
        public static final int erCameraPermissionRequired = 2131624031;
        public static final int erCancel = 2131624032;
        public static final int erCountry = 2131624033;
        public static final int erDateOfBirth = 2131624034;
        public static final int erDevicePermissionsFail = 2131624035;
        public static final int erDownloadingLabel = 2131624036;
        public static final int erExternalStoragePermissionDetail = 2131624037;
        public static final int erExternalStoragePermissionRequired = 2131624038;
        public static final int erFileNotSupported = 2131624039;
        public static final int erFreeSpaceRequest = 2131624040;
        public static final int erInvalidURL = 2131624041;
        public static final int erLegalText = 2131624042;
        public static final int erMediaSaved = 2131624043;
        public static final int erNonUS = 2131624044;
        public static final int erNotSet = 2131624045;
        public static final int erOK = 2131624046;
        public static final int erOver13 = 2131624047;
        public static final int erOver15 = 2131624048;
        public static final int erOver16 = 2131624049;
        public static final int erOver18 = 2131624050;
        public static final int erOver21 = 2131624051;
        public static final int erPhotoInGallery = 2131624052;
        public static final int erPleaseCheckWifi = 2131624053;
        public static final int erRetry = 2131624054;
        public static final int erSaveButton = 2131624055;
        public static final int erSavedLabel = 2131624056;
        public static final int erSaving = 2131624057;
        public static final int erShareButton = 2131624058;
        public static final int erShareGifUsing = 2131624059;
        public static final int erShareImageUsing = 2131624060;
        public static final int erUS = 2131624061;
        public static final int erUnableToDownload = 2131624062;
        public static final int erUnableToSave = 2131624063;
        public static final int erUnder13 = 2131624064;
        public static final int erUnsupportedFile = 2131624065;
        public static final int erValueNotURL = 2131624066;

        private string() {
        }
    }

    public static final class xml {
        public static final int provider_paths = 2131820547;

        private xml() {
        }
    }
}
