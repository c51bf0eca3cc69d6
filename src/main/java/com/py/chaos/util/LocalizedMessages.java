/*
 * Turns a language code into fixed user-facing text for VIP expiry and renewal prompts, permission
 * and startup notices, passcode prompts and feature blurbs. Each static method compares the code
 * against the shared lang* fields in a fixed order and returns the first matching literal, falling
 * back to English. Only some methods cover every language; several handle just Traditional Chinese
 * and Hindi. Two permission messages splice in CRuntime.PLUGIN_NAME when they are called.
 */
package com.py.chaos.util;

import com.py.chaos.os.CRuntime;

/**
 * The class holds no instances and no state beyond the lang* fields, so any method can be called
 * in any order from anywhere.
 */
public class LocalizedMessages {
     /**
      * The lang* fields are public, static and non-final. Assigning one changes which input
      * selects that language in every method at once. Matching is exact and case-sensitive: "EN",
      * "zh-tw" or "zh" all miss and get the English fallback.
      */
     public  static   String langEn    = "en";
     /**
      * This is the only code with a region suffix, so a caller must pass "zh-TW" exactly. A plain
      * language code such as "zh" selects no Chinese text.
      */
     public  static   String langZhTw  = "zh-TW";
     /**
      * "in" is the code Java's Locale has long reported for Indonesian, so a value from
      * Locale.getLanguage() can match here, while "id" would fall through to English.
      */
     public  static   String langId    = "in";
     public  static   String langKo    = "ko";
     public  static   String langHi    = "hi";
     public  static   String langPt    = "pt";
     public  static   String langAr    = "ar";
     public  static   String langRu    = "ru";
     public  static   String langEs    = "es";

     /**
      * The day count is added to the text as a plain decimal, with no rounding, pluralisation or
      * range check. Zero or negative counts appear as they are. For example, days=3 with "es"
      * yields "Tu VIP estará en 3 Caduca en días, renueve a tiempo".
      */
     public static String vipExpiringText(long days, String language) {
        // Each test calls equals on the constant rather than on the argument, so a null language
        // throws nothing; it fails every test and reaches the English return.
        if( langZhTw.equals(language)){
            return "您的VIP將在" + days +  "天后過期，請及時續費";
        }else if(langKo.equals(language)){
            return "VIP는 " + days + " 일 후에 만료됩니다. 시간 내에 갱신하세요.";
        }else if(langId.equals(language)){
            return "VIP Anda akan kedaluwarsa dalam " + days + " hari, mohon perbarui tepat waktu";
        }else if(langHi.equals(language)){
            return "आपका वीआईपी अंदर होगा "+ days + " दिनों में समाप्त हो रहा है, कृपया समय में नवीनीकरण करें";
        }else if(langPt.equals(language)){
            return "Seu VIP estará em " + days + " Expira em dias, renove a tempo";
        }else if(langAr.equals(language)){
            return " سيكون VIP الخاص بك في " + days + " تنتهي الصلاحية في أيام ، يرجى التجديد في الوقت المناسب ";
        }else if(langRu.equals(language)){
            return "Ваш VIP будет в " + days + " Срок действия истекает через дн. Продлите вовремя";
        }else if(langEs.equals(language)){
            return "Tu VIP estará en " + days + " Caduca en días, renueve a tiempo";
        }
        // This is the fallback for English and for any unmatched, null or unsupported code. For
        // example, days=7 with "fr" gives "Your VIP will expire in 7 days, please renew in time".
        return "Your VIP will expire in "+ days +" days, please renew in time";
    }

     /**
      * Returns the short label for a renew action, using the same nine-way language selection as
      * the expiry texts.
      */
     public static String renewLabel(String language){
        if( langZhTw.equals(language)){
            return "續費";
        }else if(langKo.equals(language)){
            return "고쳐 쓰다";
        }else if(langId.equals(language)){
            return "Memperbarui";
        }
        else if(langHi.equals(language)){
            return "नवीनीकृत करें";
        }else if(langPt.equals(language)){
            return "Renovar";
        }
        else if(langAr.equals(language)){
            return "تجديد";
        }
        else if(langRu.equals(language)){
            return "Возобновить";
        }
        else if(langEs.equals(language)){
            return "Renovar";
        }
        return "renew";
    }

     /**
      * Returns the message for an already expired VIP. It takes no day count, unlike
      * vipExpiringText, and covers the same eight non-English codes.
      */
     public static String vipExpiredText(String language){
        if( langZhTw.equals(language)){
            return "您的VIP已過期，請及時續費以確保正常使用";
        }else if(langKo.equals(language)){
            return "VIP가 만료되었습니다. 정상적인 사용을 위해 시간 내에 갱신하십시오.";
        }else if(langId.equals(language)){
            return "VIP Anda telah kedaluwarsa, perbarui tepat waktu untuk memastikan penggunaan normal";
        }
        else if(langHi.equals(language)){
            return "आपके VIP की समय सीमा समाप्त हो गई है, कृपया सामान्य उपयोग सुनिश्चित करने के लिए समय पर नवीनीकरण करें";
        }
        else if(langPt.equals(language)){
            return "Seu VIP expirou, renove a tempo para garantir o uso normal";
        }
        else if(langAr.equals(language)){
            return "انتهت صلاحية VIP الخاص بك ، يرجى التجديد في الوقت المناسب لضمان الاستخدام العادي";
        }
        else if(langRu.equals(language)){
            return "Срок действия вашего VIP истек, пожалуйста, обновите его вовремя, чтобы обеспечить нормальное использование";
        }
        else if(langEs.equals(language)){
            return "Su VIP ha caducado, renueve a tiempo para garantizar un uso normal";
        }
        return "Your VIP has expired, please renew in time to ensure normal use";
    }

     /**
      * Only Traditional Chinese and Hindi have their own text here. Korean, Indonesian,
      * Portuguese, Arabic, Russian and Spanish callers all receive "Cancel".
      */
     public static String cancelLabel(String language){
        if( langZhTw.equals(language)){
            return "取消";
        }
        else if(langHi.equals(language)){
            return "रद्द करना";
        }
        return "Cancel";
    }

     /**
      * Uses braceless if/else-if. The final return sits outside the chain and runs for every code
      * other than zh-TW and hi.
      */
     public static String androidElevenNotice(String language){
        if (langZhTw.equals(language))
            return "Android11以及以上的系統，如果遊戲有obb資源分包機制，需要開啟“安裝未知應用”的權限，否則可能因缺失資源無法正常運行。";
        else if (langHi.equals(language))
            return "एंड्रॉइड 11 और इसके बाद के संस्करण सिस्टम के लिए, यदि गेम में एक ओबीबी संसाधन उप-अनुबंध तंत्र है, तो आपको \"अज्ञात एप्लिकेशन इंस्टॉल करें\" अनुमति को सक्षम करने की आवश्यकता है, अन्यथा यह अनुपलब्ध संसाधनों के कारण ठीक से काम नहीं कर सकता है।";
         // This is the English notice that every unmatched language gets, including the six
         // languages that the fuller methods cover.
         return "For Android 11 and above systems, if the game has an obb resource subcontracting mechanism, you need to enable the \"install unknown application\" permission, otherwise it may not work properly due to missing resources.";
    }

     /**
      * Like cancelLabel and tipsTitle, this covers only zh-TW and hi, and everything else gets the
      * English label.
      */
     public static String turnOnLabel(String language){
        if( langZhTw.equals(language)){
            return "去開啟";
        }
        else if(langHi.equals(language)){
            return "चालू करने के लिए";
        }
        return "To turn on";
    }

     /**
      * Returns a dialog title. It covers the same two languages as the neighbouring label methods.
      */
     public static String tipsTitle(String language){
        if( langZhTw.equals(language)){
            return "提示";
        }
        else if(langHi.equals(language)){
            return "सलाह";
        }
        return "Tips";
    }

     /**
      * Returns a prompt for entering a passcode. Like the other full-coverage methods, it checks
      * eight codes before falling back to English.
      */
     public static String enterPasscodeText(String language){
        if( langZhTw.equals(language)){
            return "請輸入密碼";
        }else if(langKo.equals(language)){
            return "비밀번호를 입력하세요";
        }else if(langId.equals(language)){
            return "Masukkan kode sandi Anda";
        }else if(langHi.equals(language)){
            return "कृप्या पासवर्ड भरो";
        }else if(langPt.equals(language)){
            return "Por favor insira a senha";
        }else if(langAr.equals(language)){
            return "الرجاء إدخال كلمة المرور";
        }else if(langRu.equals(language)){
            return "Пожалуйста введите пароль";
        }else if(langEs.equals(language)){
            return "Por favor, ingrese contraseña";
        }
        return "Enter your passcode";
    }

     /**
      * "Clone App" stays in Latin script inside every translation, so it reads the same whatever
      * language is chosen.
      */
     public static String startCloneAppFirstText(String language){
        if( langZhTw.equals(language)){
            return "請先啟動多開分身";
        }else if(langKo.equals(language)){
            return "Clone App 복제을 시작하세요.";
        }else if(langId.equals(language)){
            return "Silakan mulai Clone App terlebih dahulu";
        }else if(langHi.equals(language)){
            return "कृपया पहले शुरू करें Clone App";
        }else if(langPt.equals(language)){
            return "Comece primeiro Clone App";
        }else if(langAr.equals(language)){
            return "الرجاء البدء أولا Clone App";
        }else if(langRu.equals(language)){
            return "Пожалуйста, начните сначала Clone App";
        }else if(langEs.equals(language)){
            return "Empiece primero Clone App";
        }
        return "Please start Clone App first";
    }

     /**
      * Returns the generic failure text for a launch. It has no parameter for a cause, so every
      * failure gets the same wording.
      */
     public static String startupFailedText(String language){
        if( langZhTw.equals(language)){
            return "啟動失敗";
        }else if(langKo.equals(language)){
            return "스타트 업이 실패했습니다";
        }else if(langId.equals(language)){
            return "Startup gagal";
        }else if(langHi.equals(language)){
            return "स्टार्टअप विफल रहा";
        }else if(langPt.equals(language)){
            return "A startup falhou";
        }else if(langAr.equals(language)){
            return "فشل بدء التشغيل";
        }else if(langRu.equals(language)){
            return "Стартап не удался";
        }else if(langEs.equals(language)){
            return "El inicio falló";
        }
        return "Startup failed";
    }

     /**
      * The Portuguese branch is indented differently, but it is still part of the same else-if
      * chain and is checked after Hindi, as in the other methods.
      */
     public static String startingWaitText(String language){
        if( langZhTw.equals(language)){
            return "正在啟動，請稍候";
        }else if(langKo.equals(language)){
            return "시작 중입니다. 잠시만 기다려주세요.";
        }else if(langId.equals(language)){
            return "Memulai, harap tunggu";
        }
        else if(langHi.equals(language)){
            return "पशुरू, कृपया प्रतीक्षा करें";
        }
            else if(langPt.equals(language)){
                return "Começando, por favor espere";
            }
        else if(langAr.equals(language)){
            return "البدء ، يرجى الانتظار";
        }
        else if(langRu.equals(language)){
            return "Подождите, пожалуйста";
        }
        else if(langEs.equals(language)){
            return "Comenzando, por favor espere";
        }
        return "Starting, please wait";
    }
     /**
      * Selects one of three feature descriptions by index first and then by language inside that
      * index. Each text has an embedded newline, so it spans two lines when shown. Some
      * translations put spaces around the newline, which leaves a trailing or leading space on
      * those lines.
      */
     public static String featureDescription(int index, String language){
        // Index 0 is the events/service-extension blurb. Index 1 below is the cloned-app blurb and
        // index 2 is the installation blurb. Indexes are compared with ==, so the order of the
        // checks does not matter.
        if (0 == index){
            if (langZhTw.equals(language))
                return "參加官方活動\n免費服務延期";
            else if (langKo.equals(language))
                return "공식 행사에 참여\n무료 서비스 연장";
            else if (langId.equals(language))
                return "Berpartisipasilah dalam acara resmi\nEkstensi layanan gratis";
            else if (langHi.equals(language))
                return "आधिकारिक घटनाओं में भाग लें\nमुफ्त सेवा विस्तार";
            else if (langPt.equals(language))
                return "Participar de eventos oficiais\nExtensão gratuita do serviço";
            else if (langAr.equals(language))
                return "الاشتراك في المناسبات الرسمية\nتمديد خدمة مجاني";
            else if (langRu.equals(language))
                return "Участвуйте в официальных мероприятиях\nБесплатное продление услуги";
            else if (langEs.equals(language))
                return "Participa en eventos oficiales\nExtensión de servicio gratuita";
            // This is the English fallback within index 0 only. An unmatched language with index 1
            // or 2 gets that index's own English text instead.
            return "Participate in official events\nFree service extension";
        }else if (1 == index){
            if (langZhTw.equals(language))
                return "每個克隆的應用程序\n獨立的虛擬空間";
            else if (langKo.equals(language))
                return "복제 된 모든 애플리케이션\n독립적 인 가상 공간";
            else if (langId.equals(language))
                return "Setiap aplikasi kloning\nRuang virtual independen";
            else if (langHi.equals(language))
                return "प्रत्येक क्लोन किए गए एप्लिकेशन\nस्वतंत्र वर्चुअल स्पेस";
            else if (langPt.equals(language))
                return "Cada aplicativo clonado\nespaço virtual independente";
            else if (langAr.equals(language))
                return "كل تطبيق مستنسخ\nمساحة افتراضية مستقلة";
            else if (langRu.equals(language))
                return "Каждое клонированное приложение\nнезависимое виртуальное пространство";
            else if (langEs.equals(language))
                return "Cada aplicación clonada\nespacio virtual independiente";
            return "Every cloned app\nIndependent virtual space";
        }else if (2 == index){
            if (langZhTw.equals(language))
                return "獨立安裝\n極致體驗";
            else if (langKo.equals(language))
                return "독립 설치\n최고의 경험";
            else if (langId.equals(language))
                return "Instalasi independen\nPengalaman terbaik";
            else if (langHi.equals(language))
                return "स्वतंत्र स्थापना \n चरम अनुभव";
            else if (langPt.equals(language))
                return "Instalação independente \n Experiência extrema";
            else if (langAr.equals(language))
                return "التثبيت المستقل \n تجربة فائقة";
            else if (langRu.equals(language))
                return "Самостоятельная установка \n Экстремальный опыт";
            else if (langEs.equals(language))
                return "Instalación independiente \n Experiencia extrema";
            return "Independent installation\nultimate experience";
        }
        // Any index outside 0 to 2, including negative ones, returns an empty string for every
        // language, not the English text.
        return "";
    }

     /**
      * Each translation contains the literal marker "@@", which this method does not replace. The
      * zh-TW string also ends with the phrase that installSuffixText returns for zh-TW.
      */
     public static String installOfficialText(String language){
        if( langZhTw.equals(language)){
            return "請安裝@@ 的官方版  去安裝";
        }else if(langKo.equals(language)){
            return "@@의 공식 버전을 설치하려면 설치하십시오";
        }else if(langId.equals(language)){
            return "Harap instal versi resmi @@ untuk menginstal";
        }else if(langHi.equals(language)){
            return "कृपया स्थापित करने के लिए @@ का आधिकारिक संस्करण स्थापित करें";
        }
        else if(langPt.equals(language)){
            return "Instale a versão oficial de @@ para instalar";
        }
        else if(langAr.equals(language)){
            return "يرجى تثبيت الإصدار الرسمي من @ للتثبيت";
        }
        else if(langRu.equals(language)){
            return "Пожалуйста, установите официальную версию @@ для установки";
        }
        else if(langEs.equals(language)){
            return "Instale la versión oficial de @@ para instalar";
        }
        return "Please install the official version of @@ to install";
    }

     /**
      * Returns only the closing call-to-action phrase, so a caller can show it apart from the full
      * sentence.
      */
     public static String installSuffixText(String language){
        if( langZhTw.equals(language)){
            return "去安裝";
        }else if(langKo.equals(language)){
            return "설치하십시오";
        }else if(langId.equals(language)){
            return "untuk menginstal";
        }else if(langHi.equals(language)){
            return "कृपया स्थापित करने के लिए";
        }else if(langPt.equals(language)){
            return "para instalar";
        }else if(langAr.equals(language)){
            return "للتثبيت";
        }else if(langRu.equals(language)){
            return "для установки";
        }else if(langEs.equals(language)){
            return "para instalar";
        }
        return "to install";
    }

     /**
      * CRuntime.PLUGIN_NAME is read and concatenated on every call, so the returned text follows
      * whatever value that field holds at that moment.
      */
     public static String deviceInfoDeniedText(String language){
        if( langZhTw.equals(language)){
            // The plugin name is joined with no separating space in this branch, while the other
            // branches put a space or a comma before or after it.
            return "您您已拒絕獲取設備信息的權限,"+ CRuntime.PLUGIN_NAME+"无法正常工作";
        }else if(langKo.equals(language)){
            return "장치 정보 획득 권한을 거부했습니다,"+ CRuntime.PLUGIN_NAME+" 작동하지 않음";
        }else if(langId.equals(language)){
            return "Anda telah menolak izin untuk mendapatkan informasi perangkat,"+ CRuntime.PLUGIN_NAME+" Tidak berfungsi";
        }else if(langHi.equals(language)){
            return "आपने स्थानीय संग्रहण तक पहुंचने की अनुमति से इनकार कर दिया, "+CRuntime.PLUGIN_NAME + " काम नहीं कर रहा है";
        }else if(langPt.equals(language)){
            return "Você negou a permissão para acessar o armazenamento local, "+ CRuntime.PLUGIN_NAME+" não está funcionando";
        }else if(langAr.equals(language)){
            return "لقد رفضت الوصول إلى التخزين المحلي ، "+ CRuntime.PLUGIN_NAME + " لا يمكن أن تعمل";
        }else if(langRu.equals(language)){
            return "Вы запретили доступ к локальному хранилищу, "+ CRuntime.PLUGIN_NAME+" не может работать";
        }else if(langEs.equals(language)){
            return "Has denegado el acceso al almacenamiento local, "+ CRuntime.PLUGIN_NAME+" no funciona";
        }
        return "You have denied permission to obtain device information,"+ CRuntime.PLUGIN_NAME+" Not working";
    }

     /**
      * This has the same structure as deviceInfoDeniedText, with the plugin name concatenated into
      * most branches. The Hindi branch returns a single fixed literal with no concatenation.
      */
     public static String localStorageDeniedText(String language){
        if( langZhTw.equals(language)){
            return "您拒絕了訪問本地存儲的權限，"+ CRuntime.PLUGIN_NAME+"无法正常工作";
        }else if(langKo.equals(language)){
            return "로컬 저장소에 대한 액세스를 거부했습니다 "+ CRuntime.PLUGIN_NAME+" 작동하지 않음";
        }else if(langId.equals(language)){
            return "Anda telah menolak akses ke penyimpanan lokal ,"+ CRuntime.PLUGIN_NAME+" Tidak berfungsi";
        }else if(langHi.equals(language)){
            return "आपने स्थानीय संग्रहण तक पहुंचने की अनुमति से इनकार कर दिया, ~~ काम नहीं कर रहा हैं";
        } else if(langPt.equals(language)){
            return "Você negou a permissão para acessar o armazenamento local, "+ CRuntime.PLUGIN_NAME+" não está funcionando";
        }else if(langAr.equals(language)){
            return "لقد رفضت الوصول إلى التخزين المحلي ، "+ CRuntime.PLUGIN_NAME + " لا يمكن أن تعمل";
        }else if(langRu.equals(language)){
            return "Вы запретили доступ к локальному хранилищу, "+ CRuntime.PLUGIN_NAME+" не может работать";
        }else if(langEs.equals(language)){
            return "Has denegado el acceso al almacenamiento local, "+ CRuntime.PLUGIN_NAME+" no funciona";
        }
        // This is the English fallback for null or unmatched codes. A full-width comma separates
        // the sentence from the plugin name.
        return "You have denied access to local storage，"+ CRuntime.PLUGIN_NAME+" Not working";
    }

     /**
      * Unlike vipExpiredText, this returns a short statement that startup is blocked and asks for
      * no renewal. It covers the same eight non-English codes before English.
      */
     public static String vipExpiredCannotStartText(String language){
        if( langZhTw.equals(language)){
            return "VIP已過期，無法啟動";
        }else if(langKo.equals(language)){
            return "VIP가 만료되어 시작할 수 없습니다.";
        }else if(langId.equals(language)){
            return "VIP telah kedaluwarsa dan tidak dapat dimulai";
        }else if(langHi.equals(language)){
            return "VIP समाप्त हो गया है और उसे सक्रिय नहीं किया जा सकता है";
        }else if(langPt.equals(language)){
            return "VIP expirou e não pode ser ativado";
        }else if(langAr.equals(language)){
            return "انتهت صلاحية VIP ولا يمكن تنشيطه";
        }else if(langRu.equals(language)){
            return "Срок действия VIP истек, и его нельзя активировать";
        }else if(langEs.equals(language)){
            return "VIP ha caducado y no se puede activar";
        }
        return "VIP has expired and cannot be started";
    }
}
