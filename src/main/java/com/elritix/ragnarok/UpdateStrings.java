/*
 * Picks one of twelve fixed translations for an app updater and its start-up checks from a Locale,
 * and hands them out as ready strings plus a few formatting helpers. The static languageIndex maps
 * the locale's language, after remapping a few alternate codes, to a position in TAGS, and
 * forLocale turns a miss into English. The private constructor then copies the text at that one
 * position out of every parallel array in the nested Words holder into final fields, so an
 * instance never changes and needs no further lookups. The helper methods combine those texts with
 * version names, HTTP status codes, byte counts and transfer speeds, always formatting with the
 * chosen locale.
 */
package com.elritix.ragnarok;

import java.util.Locale;

/**
 * Texts of the updater UI in the phone's language.
 *
 * <p>Tagalog is shown as Filipino, the old Indonesian code as Indonesian and
 * Portuguese as Brazilian Portuguese. Traditional Chinese and languages without
 * a translation fall back to English.</p>
 */
final class UpdateStrings {

    /** Translations, one entry per language in the order of {@link #TAGS}. */
    private static final class Words {
        /**
         * Every array in Words must hold twelve entries in the order of TAGS: 0 English, 1
         * Filipino, 2 Indonesian, 3 Malay, 4 Thai, 5 Brazilian Portuguese, 6 Spanish, 7 French, 8
         * Russian, 9 Simplified Chinese, 10 Dutch, 11 German. An entry inserted, dropped or
         * swapped shifts every later language. An array shorter than twelve makes the constructor
         * throw ArrayIndexOutOfBoundsException for the missing slots. This array is the heading
         * for an update that is offered rather than required.
         */
        static final String[] titleAvailable = {"Update available",
            "May bagong update", "Pembaruan tersedia",
            "Kemas kini tersedia", "มีอัปเดตใหม่",
            "Atualização disponível", "Actualización disponible",
            "Mise à jour disponible", "Доступно обновление",
            "有可用更新", "Update beschikbaar", "Update verfügbar"};
        /**
         * Heading for a mandatory update. Because titleAvailable and titleRequired are separate
         * fields, the choice between them is made by whoever reads the instance, not here.
         */
        static final String[] titleRequired = {"Update required",
            "Kailangan ng update", "Pembaruan diperlukan",
            "Kemas kini diperlukan", "ต้องอัปเดต",
            "Atualização necessária", "Actualización obligatoria",
            "Mise à jour requise", "Требуется обновление",
            "需要更新", "Update vereist", "Update erforderlich"};
        /**
         * Read only through versions(), which appends ": " after it, so no entry carries its own
         * colon. Adding one would print two colons.
         */
        static final String[] installedLabel = {"Installed",
            "Naka-install", "Terpasang", "Dipasang",
            "ติดตั้งแล้ว", "Instalada", "Instalada",
            "Installée", "Установлено",
            "已安装", "Geïnstalleerd", "Installiert"};
        /**
         * Label for the offered version, placed by versions() after the arrow. Like
         * installedLabel, it gets its colon from the code and not from the text.
         */
        static final String[] newLabel = {"New",
            "Bago", "Baru", "Baharu", "ใหม่",
            "Nova", "Nueva", "Nouvelle", "Новая версия",
            "新版本", "Nieuw", "Neu"};
        /**
         * The upper-case form is stored directly, because nothing in this class changes case. The
         * Thai and Chinese scripts have no capitals, so those entries are written normally.
         */
        static final String[] whatsNew = {"WHAT'S NEW",
            "ANO ANG BAGO", "YANG BARU", "APA YANG BAHARU",
            "มีอะไรใหม่", "NOVIDADES", "NOVEDADES",
            "NOUVEAUTÉS", "ЧТО НОВОГО",
            "更新内容", "WAT IS ER NIEUW", "NEUERUNGEN"};
        /**
         * Placeholder sentence for a version without release notes. It is a full sentence ending
         * in its own punctuation, unlike the short captions that follow.
         */
        static final String[] noNotes = {"No details for this version.",
            "Walang detalye para sa bersyong ito.",
            "Tidak ada rincian untuk versi ini.",
            "Tiada butiran untuk versi ini.",
            "ไม่มีรายละเอียดสำหรับเวอร์ชันนี้",
            "Sem detalhes sobre esta versão.",
            "No hay detalles sobre esta versión.",
            "Aucun détail pour cette version.",
            "Нет сведений об этой версии.",
            "此版本没有更新说明。", "Geen details voor deze versie.",
            "Keine Details zu dieser Version."};
        /**
         * Action caption. The lengths vary a lot across the twelve languages, from "更新" to
         * "Aktualisieren", so the longest entry decides how much room the text needs, not the
         * English word.
         */
        static final String[] update = {"Update",
            "I-update", "Perbarui", "Kemas kini",
            "อัปเดต", "Atualizar", "Actualizar",
            "Mettre à jour", "Обновить",
            "更新", "Updaten", "Aktualisieren"};
        /**
         * Caption for postponing. English and Dutch share the identical word "Later". This causes
         * no clash, because lookup always goes by position and never by text.
         */
        static final String[] later = {"Later",
            "Mamaya", "Nanti", "Kemudian", "ภายหลัง",
            "Mais tarde", "Más tarde", "Plus tard",
            "Позже", "稍后", "Later", "Später"};
        /**
         * Caption for leaving. The Indonesian and Malay entries are identical, which is harmless
         * for the same reason: each language reads only its own slot.
         */
        static final String[] exit = {"Exit",
            "Lumabas", "Keluar", "Keluar", "ออก",
            "Sair", "Salir", "Quitter", "Выйти",
            "退出", "Afsluiten", "Beenden"};
        /**
         * Caption for trying a failed step again. Like the other captions, it has no final
         * punctuation in any language.
         */
        static final String[] retry = {"Retry",
            "Subukan ulit", "Coba lagi", "Cuba lagi",
            "ลองอีกครั้ง", "Tentar novamente", "Reintentar",
            "Réessayer", "Повторить",
            "重试", "Opnieuw proberen", "Erneut versuchen"};
        /**
         * Caption for skipping past the updater into the game. The Thai entry is the shortest form
         * of the phrase and still fills its own slot.
         */
        static final String[] continueToGame = {"Continue to game",
            "Magpatuloy sa laro", "Lanjut ke permainan",
            "Teruskan ke permainan", "เข้าสู่เกม",
            "Ir para o jogo", "Continuar al juego",
            "Passer au jeu", "Перейти к игре",
            "进入游戏", "Doorgaan naar het spel", "Weiter zum Spiel"};
        /**
         * The English and Dutch entries of permissionExplain repeat this caption word for word
         * ("Tap Open settings", "Tik op Instellingen openen"). A change here should be carried
         * into those sentences so the instructions still name the button the user sees.
         */
        static final String[] openSettings = {"Open settings",
            "Buksan ang mga setting", "Buka setelan",
            "Buka tetapan", "เปิดการตั้งค่า",
            "Abrir configurações", "Abrir ajustes",
            "Ouvrir les paramètres", "Открыть настройки",
            "打开设置", "Instellingen openen", "Einstellungen öffnen"};
        /**
         * One-sentence notice that play cannot go on without this update. The translations are
         * free renderings and are not always literal, for example the Indonesian and Portuguese
         * entries read "update to keep playing".
         */
        static final String[] mandatoryNotice = {
            "This update is required to keep playing.",
            "Kailangan ang update na ito para magpatuloy sa paglalaro.",
            "Perbarui untuk terus bermain.",
            "Kemas kini ini diperlukan untuk terus bermain.",
            "คุณต้องอัปเดตก่อนจึงจะเล่นต่อได้",
            "Atualize para continuar jogando.",
            "Actualiza para seguir jugando.",
            "Installez cette mise à jour pour continuer à jouer.",
            "Для продолжения игры установите обновление.",
            "请先安装此更新，再继续游戏。",
            "Deze update is nodig om verder te spelen.",
            "Installiere das Update, um weiterzuspielen."};
        /**
         * Entries built with + are joined from compile-time constants, so each is still a single
         * literal and costs nothing at run time. Every continuation piece needs its own leading
         * space, as " Open it again afterwards." shows. Without it the two sentences would run
         * together.
         */
        static final String[] installNotice = {
            "The game closes while the update installs."
                + " Open it again afterwards.",
            "Magsasara ang laro habang ini-install ang update."
                + " Buksan itong muli pagkatapos.",
            "Game akan ditutup selama pembaruan."
                + " Buka kembali setelah selesai.",
            "Permainan akan ditutup semasa kemas kini dipasang."
                + " Buka semula selepas selesai.",
            "เกมจะปิดระหว่างติดตั้งอัปเดต"
                + " เมื่อติดตั้งเสร็จแล้วให้เปิดเกมอีกครั้ง",
            "O jogo fecha durante a instalação."
                + " Abra-o novamente ao terminar.",
            "El juego se cerrará durante la actualización."
                + " Vuelve a abrirlo cuando termine.",
            "Le jeu se ferme pendant l’installation."
                + " Rouvrez-le ensuite.",
            "Во время установки игра закроется."
                + " После установки откройте её снова.",
            "安装更新时游戏将关闭。完成后请重新打开游戏。",
            "Het spel sluit tijdens het installeren van de update."
                + " Open het daarna opnieuw.",
            "Das Spiel wird während der Installation geschlossen."
                + " Öffne es anschließend erneut."};
        /**
         * Says that this copy is updated through Google Play and not through this updater. The
         * Chinese entry is one literal while the others are split into pieces. The compiler joins
         * constant pieces, so both forms behave the same.
         */
        static final String[] playNotice = {
            "This copy of the game came from Google Play,"
                + " so it is updated there.",
            "Galing sa Google Play ang larong ito. Doon ito ina-update.",
            "Game ini dipasang dari Google Play."
                + " Perbarui melalui Google Play.",
            "Permainan ini dipasang melalui Google Play."
                + " Kemas kini di sana.",
            "เกมนี้ติดตั้งจาก Google Play"
                + " โปรดอัปเดตผ่าน Google Play",
            "O jogo foi instalado pelo Google Play."
                + " Atualize por lá.",
            "El juego se instaló desde Google Play."
                + " Actualízalo allí.",
            "Le jeu a été installé depuis Google Play."
                + " Mettez-le à jour depuis cette boutique.",
            "Игра установлена из Google Play."
                + " Обновите её там.",
            "游戏来自 Google Play，请前往 Google Play 更新。",
            "Deze versie van het spel komt uit Google Play"
                + " en wordt daar bijgewerkt.",
            "Dieses Spiel stammt aus Google Play."
                + " Aktualisiere es dort."};
        /**
         * The progress texts from here to installed end with the single ellipsis character U+2026,
         * not three full stops, in every language. "Conectando…" appears for both Portuguese and
         * Spanish.
         */
        static final String[] connecting = {
            "Connecting…", "Kumokonekta…", "Menghubungkan…",
            "Sedang menyambung…", "กำลังเชื่อมต่อ…",
            "Conectando…", "Conectando…", "Connexion…",
            "Подключение…", "正在连接…", "Verbinden…",
            "Verbindung wird hergestellt…"};
        /**
         * Progress text for an update download that is running. Any progress numbers come
         * separately from percent, megabytes and speed, so this text holds no placeholders.
         */
        static final String[] downloading = {
            "Downloading the update…",
            "Dina-download ang update…", "Mengunduh pembaruan…",
            "Memuat turun kemas kini…",
            "กำลังดาวน์โหลดอัปเดต…",
            "Baixando a atualização…",
            "Descargando la actualización…",
            "Téléchargement de la mise à jour…",
            "Загрузка обновления…", "正在下载更新…",
            "Update downloaden…", "Update wird heruntergeladen…"};
        /**
         * Progress text for the check of a finished download. It sits between downloading and
         * either downloadComplete or redownloading, judged by the wording of the three texts.
         */
        static final String[] verifying = {
            "Checking the download…",
            "Sinusuri ang na-download…", "Memeriksa unduhan…",
            "Menyemak muat turun…",
            "กำลังตรวจสอบไฟล์ที่ดาวน์โหลด…",
            "Verificando o download…",
            "Comprobando la descarga…",
            "Vérification du téléchargement…",
            "Проверка загрузки…", "正在验证下载文件…",
            "Download controleren…", "Download wird geprüft…"};
        /**
         * Status when a damaged file is fetched again. It states the same fault as damaged but
         * adds the retry. The Thai entry is joined from two pieces.
         */
        static final String[] redownloading = {
            "The download was damaged. Downloading it again…",
            "Nasira ang na-download na file. Dina-download ulit…",
            "Berkas unduhan rusak. Mengunduh ulang…",
            "Fail yang dimuat turun rosak. Memuat turun semula…",
            "ไฟล์ที่ดาวน์โหลดเสียหาย"
                + " กำลังดาวน์โหลดใหม่…",
            "O arquivo está corrompido. Baixando novamente…",
            "El archivo está dañado. Descargando de nuevo…",
            "Le fichier est endommagé. Nouveau téléchargement…",
            "Файл повреждён. Загружаем заново…",
            "下载文件已损坏，正在重新下载…",
            "De download was beschadigd. Opnieuw downloaden…",
            "Die Datei ist beschädigt. Sie wird erneut heruntergeladen…"};
        /**
         * Completion message with its own final full stop, unlike the progress texts before it,
         * which end in an ellipsis.
         */
        static final String[] downloadComplete = {
            "Download complete.",
            "Tapos na ang pag-download.", "Unduhan selesai.",
            "Muat turun selesai.", "ดาวน์โหลดเสร็จแล้ว",
            "Download concluído.", "Descarga completada.",
            "Téléchargement terminé.", "Загрузка завершена.",
            "下载完成。", "Download voltooid.",
            "Download abgeschlossen."};
        /**
         * Progress text during installation. It is short and open-ended; confirmInstall tells the
         * user what to do instead of only reporting progress.
         */
        static final String[] installing = {
            "Installing…", "Ini-install…", "Memasang…",
            "Sedang memasang…", "กำลังติดตั้ง…",
            "Instalando…", "Instalando…", "Installation…",
            "Установка…", "正在安装…", "Installeren…",
            "Installation läuft…"};
        /**
         * Asks the user to confirm in Android's own install window. Every entry keeps the platform
         * name "Android" untranslated.
         */
        static final String[] confirmInstall = {
            "Confirm the update in the Android window.",
            "Kumpirmahin ang update sa window ng Android.",
            "Konfirmasi pembaruan di jendela Android.",
            "Sahkan kemas kini dalam tetingkap Android.",
            "ยืนยันการอัปเดตในหน้าต่างของ Android",
            "Confirme a atualização na janela do Android.",
            "Confirma la actualización en la ventana de Android.",
            "Confirmez la mise à jour dans la fenêtre Android.",
            "Подтвердите обновление в окне Android.",
            "请在 Android 窗口中确认更新。",
            "Bevestig de update in het Android-venster.",
            "Bestätige das Update im Android-Fenster."};
        /**
         * Status once installation has succeeded, saying that a restart follows. Nothing in this
         * class restarts anything; the text only reports it.
         */
        static final String[] installed = {
            "Installed, restarting…",
            "Naka-install na. Nagsisimula muli…",
            "Terpasang. Memulai ulang…",
            "Sudah dipasang. Memulakan semula…",
            "ติดตั้งแล้ว กำลังเริ่มใหม่…",
            "Instalado. Reiniciando…",
            "Instalación completada. Reiniciando…",
            "Installation terminée. Redémarrage…",
            "Установлено. Перезапуск…",
            "安装完成，正在重启…",
            "Geïnstalleerd, opnieuw starten…",
            "Installiert. Neustart…"};

        /**
         * A short phrase without a final full stop, like downloadFailed, installCancelled and
         * installFailed. The other error texts are full sentences.
         */
        static final String[] noInternet = {
            "No internet connection", "Walang koneksyon sa internet",
            "Tidak ada koneksi internet", "Tiada sambungan internet",
            "ไม่มีการเชื่อมต่ออินเทอร์เน็ต",
            "Sem conexão com a internet",
            "Sin conexión a internet", "Aucune connexion Internet",
            "Нет подключения к интернету", "没有网络连接",
            "Geen internetverbinding", "Keine Internetverbindung"};
        /**
         * Generic download error. httpFailedFormat repeats this phrase and adds the status code,
         * so the two should stay worded alike in each language.
         */
        static final String[] downloadFailed = {
            "Download failed", "Hindi na-download", "Unduhan gagal",
            "Muat turun gagal", "ดาวน์โหลดไม่สำเร็จ",
            "Falha no download", "Error de descarga",
            "Échec du téléchargement", "Ошибка загрузки",
            "下载失败", "Download mislukt", "Download fehlgeschlagen"};
        /**
         * Each entry holds exactly one %d, which httpFailed fills with an int status. A
         * translation without the %d silently drops the code, because String.format ignores extra
         * arguments. A second %d throws MissingFormatArgumentException at format time.
         */
        static final String[] httpFailedFormat = {
            "Download failed (HTTP %d)",
            "Hindi na-download (HTTP %d)", "Unduhan gagal (HTTP %d)",
            "Muat turun gagal (HTTP %d)", "ดาวน์โหลดไม่สำเร็จ (HTTP %d)",
            "Falha no download (HTTP %d)", "Error de descarga (HTTP %d)",
            "Échec du téléchargement (HTTP %d)",
            "Ошибка загрузки (HTTP %d)", "下载失败 (HTTP %d)",
            "Download mislukt (HTTP %d)", "Download fehlgeschlagen (HTTP %d)"};
        /**
         * Each entry holds two %d values in a fixed order: first the MB needed, then the MB free,
         * as notEnoughStorage passes them. Translations may move words around the numbers but must
         * keep that order. Unlike megabytes(), these texts localise the unit (French "Mo", Russian
         * "МБ").
         */
        static final String[] storageFormat = {
            "Not enough storage: %d MB needed, %d MB free",
            "Kulang ang espasyo: %d MB ang kailangan, %d MB ang libre",
            "Ruang tidak cukup: perlu %d MB, tersisa %d MB",
            "Ruang tidak mencukupi: perlu %d MB, ada %d MB",
            "พื้นที่ไม่พอ: ต้องใช้ %d MB มีพื้นที่ว่าง %d MB",
            "Espaço insuficiente: necessários %d MB, disponíveis %d MB",
            "Espacio insuficiente: se necesitan %d MB y hay %d MB libres",
            "Espace insuffisant : %d Mo nécessaires, %d Mo libres",
            "Недостаточно места: нужно %d МБ, свободно %d МБ",
            "空间不足：需要 %d MB，剩余 %d MB",
            "Niet genoeg opslagruimte: %d MB nodig, %d MB vrij",
            "Zu wenig Speicher: %d MB benötigt, %d MB frei"};
        /**
         * States the download is damaged, with no retry. The entries from here to wrongSignature
         * each name one distinct reason for refusing a downloaded file.
         */
        static final String[] damaged = {
            "The download is damaged.",
            "Sira ang na-download na file.", "Berkas unduhan rusak.",
            "Fail yang dimuat turun rosak.", "ไฟล์ที่ดาวน์โหลดเสียหาย",
            "O arquivo baixado está corrompido.",
            "El archivo descargado está dañado.",
            "Le fichier téléchargé est endommagé.",
            "Загруженный файл повреждён.", "下载文件已损坏。",
            "De download is beschadigd.",
            "Die heruntergeladene Datei ist beschädigt."};
        /**
         * The file is refused because it is not a valid app. Each reason has its own field, so
         * whoever raises a refusal picks the matching text directly.
         */
        static final String[] invalidApk = {
            "The downloaded file is not a valid app.",
            "Hindi wastong app ang na-download na file.",
            "Berkas unduhan bukan aplikasi yang valid.",
            "Fail yang dimuat turun bukan aplikasi yang sah.",
            "ไฟล์ที่ดาวน์โหลดไม่ใช่แอปที่ถูกต้อง",
            "O arquivo baixado não é um aplicativo válido.",
            "El archivo descargado no es una aplicación válida.",
            "Le fichier téléchargé n’est pas une application valide.",
            "Загруженный файл не является допустимым приложением.",
            "下载的文件不是有效的应用。",
            "Het gedownloade bestand is geen geldige app.",
            "Die heruntergeladene Datei ist keine gültige App."};
        /**
         * The downloaded file belongs to a different app. Its wording contrasts with wrongVersion,
         * which is about the same app with the wrong version.
         */
        static final String[] wrongPackage = {
            "The downloaded file belongs to a different app.",
            "Para sa ibang app ang na-download na file.",
            "Berkas unduhan milik aplikasi lain.",
            "Fail ini adalah untuk aplikasi lain.",
            "ไฟล์ที่ดาวน์โหลดเป็นของแอปอื่น",
            "O arquivo baixado pertence a outro aplicativo.",
            "El archivo descargado pertenece a otra aplicación.",
            "Le fichier téléchargé appartient à une autre application.",
            "Загруженный файл относится к другому приложению.",
            "下载的文件属于其他应用。",
            "Het gedownloade bestand hoort bij een andere app.",
            "Die heruntergeladene Datei gehört zu einer anderen App."};
        /**
         * The version inside the file differs from the update that was offered. This is not the
         * same as notNewer, which compares against the installed version.
         */
        static final String[] wrongVersion = {
            "The downloaded version does not match this update.",
            "Hindi tumutugma ang na-download na bersyon sa update na ito.",
            "Versi unduhan tidak sesuai dengan pembaruan ini.",
            "Versi yang dimuat turun tidak sepadan dengan kemas kini ini.",
            "เวอร์ชันที่ดาวน์โหลดไม่ตรงกับการอัปเดตนี้",
            "A versão baixada não corresponde a esta atualização.",
            "La versión descargada no corresponde a esta actualización.",
            "La version téléchargée ne correspond pas à cette mise à jour.",
            "Загруженная версия не соответствует этому обновлению.",
            "下载的版本与本次更新不符。",
            "De gedownloade versie hoort niet bij deze update.",
            "Die heruntergeladene Version passt nicht zu diesem Update."};
        /**
         * The downloaded version is not newer than the installed one. Several entries are joined
         * from two constant pieces, each with its leading space.
         */
        static final String[] notNewer = {
            "The downloaded version is not newer than the installed one.",
            "Hindi mas bago ang na-download na bersyon"
                + " sa naka-install na.",
            "Versi unduhan tidak lebih baru dari yang terpasang.",
            "Versi yang dimuat turun tidak lebih baharu daripada"
                + " versi yang dipasang.",
            "เวอร์ชันที่ดาวน์โหลดไม่ใหม่กว่าเวอร์ชันที่ติดตั้งอยู่",
            "A versão baixada não é mais recente que a instalada.",
            "La versión descargada no es más reciente que la instalada.",
            "La version téléchargée n’est pas plus récente que celle installée.",
            "Загруженная версия не новее установленной.",
            "下载的版本不比已安装的版本新。",
            "De gedownloade versie is niet nieuwer dan de geïnstalleerde.",
            "Die heruntergeladene Version ist nicht neuer als die installierte."};
        /**
         * Says the update was not installed because its signature does not come from the app's
         * makers. It is the longest of the refusal texts, so every entry is split across two
         * pieces.
         */
        static final String[] wrongSignature = {
            "The update is not signed by the makers of this app and"
                + " was not installed.",
            "Hindi pirmado ng mga gumawa ng app ang update."
                + " Hindi ito na-install.",
            "Pembaruan tidak ditandatangani pengembang aplikasi ini"
                + " sehingga tidak dipasang.",
            "Kemas kini tidak ditandatangani oleh pembangun aplikasi ini"
                + " dan tidak dipasang.",
            "ผู้พัฒนาแอปนี้ไม่ได้ลงนามในอัปเดต จึงไม่ได้ติดตั้ง",
            "A atualização não foi assinada pelos desenvolvedores"
                + " do app e não foi instalada.",
            "La actualización no lleva la firma de los desarrolladores"
                + " y no se ha instalado.",
            "La mise à jour n’est pas signée par les développeurs"
                + " de cette application. Elle n’a pas été installée.",
            "Обновление не подписано разработчиками приложения"
                + " и не установлено.",
            "更新未经此应用的开发者签名，未予安装。",
            "De update is niet ondertekend door de makers"
                + " van deze app en is niet geïnstalleerd.",
            "Dieses Update ist nicht von den App-Entwicklern signiert"
                + " und wurde nicht installiert."};
        /**
         * Embeds the name of a system toggle, quoted in each language's style: «» for Spanish, « »
         * with spaces for French, „“ for German, “” for several others. English and Dutch use
         * ASCII quotes escaped as \" inside the Java literal. Russian and Chinese describe the
         * toggle without quoting it.
         */
        static final String[] permissionExplain = {
            "Android needs your permission to install the update. Tap"
                + " Open settings, turn on \"Allow from this source\""
                + " and come back here.",
            "Kailangan ng pahintulot ng Android. Buksan ang mga setting,"
                + " i-on ang “Payagan mula sa source na ito,” at bumalik dito.",
            "Android perlu izin untuk memasang pembaruan."
                + " Buka setelan, aktifkan “Izinkan dari sumber ini”,"
                + " lalu kembali ke sini.",
            "Android memerlukan kebenaran untuk memasang kemas kini."
                + " Buka tetapan, hidupkan “Benarkan daripada sumber ini”"
                + " dan kembali ke sini.",
            "Android ต้องได้รับอนุญาตให้ติดตั้งอัปเดต"
                + " แตะเปิดการตั้งค่า เปิด “อนุญาตจากแหล่งที่มานี้”"
                + " แล้วกลับมาที่นี่",
            "O Android precisa de permissão para instalar a atualização."
                + " Abra as configurações, ative “Permitir desta fonte”"
                + " e volte aqui.",
            "Android necesita permiso para instalar la actualización."
                + " Abre los ajustes, activa «Permitir desde esta fuente»"
                + " y vuelve aquí.",
            "Android a besoin de votre autorisation. Ouvrez les paramètres,"
                + " activez « Autoriser cette source », puis revenez ici.",
            "Для установки обновления нужно разрешение Android."
                + " Откройте настройки, разрешите установку из этого"
                + " источника и вернитесь сюда.",
            "Android 需要获得安装权限。请打开设置，启用“允许来自此来源的应用”，然后返回此处。",
            "Android heeft je toestemming nodig om de update te installeren."
                + " Tik op Instellingen openen, zet \"Toestaan van deze bron\" aan"
                + " en kom hier terug.",
            "Android benötigt die Erlaubnis zur Installation. Öffne die"
                + " Einstellungen, aktiviere „Dieser Quelle vertrauen“"
                + " und kehre hierher zurück."};
        /**
         * Follow-up to permissionExplain. In each language it quotes the toggle with the same name
         * and quote marks, so the two texts must be changed together.
         */
        static final String[] permissionDenied = {
            "Installing updates is still not allowed. Turn on"
                + " \"Allow from this source\" in the settings.",
            "Hindi pa rin pinapayagan ang pag-install."
                + " I-on ang “Payagan mula sa source na ito” sa mga setting.",
            "Pemasangan masih belum diizinkan. Aktifkan “Izinkan dari"
                + " sumber ini” di setelan.",
            "Pemasangan masih tidak dibenarkan. Hidupkan “Benarkan daripada"
                + " sumber ini” dalam tetapan.",
            "ยังไม่ได้รับอนุญาตให้ติดตั้งอัปเดต"
                + " โปรดเปิด “อนุญาตจากแหล่งที่มานี้” ในการตั้งค่า",
            "A instalação ainda não está autorizada. Ative"
                + " “Permitir desta fonte” nas configurações.",
            "Aún no se permite la instalación. Activa «Permitir desde"
                + " esta fuente» en los ajustes.",
            "L’installation reste interdite. Activez « Autoriser cette"
                + " source » dans les paramètres.",
            "Установка по-прежнему запрещена. Разрешите установку"
                + " из этого источника в настройках.",
            "仍未获得安装权限。请在设置中允许安装来自此来源的应用。",
            "Updates installeren is nog steeds niet toegestaan. Zet"
                + " \"Toestaan van deze bron\" aan in de instellingen.",
            "Die Installation ist weiterhin gesperrt. Aktiviere in den"
                + " Einstellungen „Dieser Quelle vertrauen“."};
        /**
         * Error for a settings screen that failed to open. It has no placeholder and no detail
         * about why.
         */
        static final String[] settingsMissing = {
            "The settings could not be opened.",
            "Hindi mabuksan ang mga setting.", "Setelan tidak dapat dibuka.",
            "Tetapan tidak dapat dibuka.", "เปิดการตั้งค่าไม่สำเร็จ",
            "Não foi possível abrir as configurações.",
            "No se pudieron abrir los ajustes.",
            "Impossible d’ouvrir les paramètres.",
            "Не удалось открыть настройки.", "无法打开设置。",
            "De instellingen konden niet worden geopend.",
            "Die Einstellungen konnten nicht geöffnet werden."};
        /**
         * A short phrase for a cancelled installation. It has no final stop, matching the other
         * title-like errors.
         */
        static final String[] installCancelled = {
            "Installation cancelled", "Kinansela ang pag-install",
            "Pemasangan dibatalkan", "Pemasangan dibatalkan",
            "ยกเลิกการติดตั้งแล้ว",
            "Instalação cancelada", "Instalación cancelada",
            "Installation annulée", "Установка отменена", "安装已取消",
            "Installatie geannuleerd", "Installation abgebrochen"};
        /**
         * The installation did not start. It is a separate field from installStartFailed ("could
         * not be started"), so each case that reports a failure must choose the right one.
         */
        static final String[] installNotStarted = {
            "The installation did not start.",
            "Hindi nagsimula ang pag-install.", "Pemasangan tidak dimulai.",
            "Pemasangan tidak bermula.", "การติดตั้งยังไม่เริ่ม",
            "A instalação não começou.", "La instalación no se inició.",
            "L’installation n’a pas démarré.",
            "Установка не началась.", "安装未开始。",
            "De installatie is niet gestart.",
            "Die Installation wurde nicht gestartet."};
        /**
         * Storage error at install time. Unlike storageFormat, it carries no numbers and needs no
         * formatting, so it is a plain field.
         */
        static final String[] installStorage = {
            "Not enough storage to install the update."
                + " Free up some space and try again.",
            "Kulang ang espasyo para sa update. Magbakante ng espasyo"
                + " at subukan ulit.",
            "Ruang tidak cukup untuk pembaruan. Kosongkan ruang, lalu"
                + " coba lagi.",
            "Ruang tidak cukup untuk kemas kini. Kosongkan ruang dan"
                + " cuba lagi.",
            "พื้นที่ไม่พอสำหรับติดตั้งอัปเดต"
                + " โปรดเพิ่มพื้นที่ว่างแล้วลองอีกครั้ง",
            "Sem espaço para instalar. Libere espaço e tente novamente.",
            "No hay espacio para instalar la actualización. Libera"
                + " espacio y vuelve a intentarlo.",
            "L’espace est insuffisant pour l’installation."
                + " Libérez de l’espace et réessayez.",
            "Недостаточно места для установки. Освободите место"
                + " и повторите попытку.",
            "安装更新的空间不足。请先释放空间，然后重试。",
            "Niet genoeg opslagruimte om de update te installeren."
                + " Maak ruimte vrij en probeer het opnieuw.",
            "Zu wenig Speicher für das Update. Gib Speicherplatz frei"
                + " und versuche es erneut."};
        /**
         * The update conflicts with an app already on the device. Several entries are split into
         * two constant pieces.
         */
        static final String[] installConflict = {
            "The update conflicts with an app on this device.",
            "May ibang app sa device na salungat sa update.",
            "Pembaruan bertentangan dengan aplikasi lain pada perangkat ini.",
            "Kemas kini bercanggah dengan aplikasi pada peranti ini.",
            "อัปเดตนี้ขัดแย้งกับแอปบนอุปกรณ์",
            "A atualização entra em conflito com um aplicativo"
                + " deste dispositivo.",
            "La actualización entra en conflicto con una aplicación"
                + " del dispositivo.",
            "La mise à jour est en conflit avec une application"
                + " de cet appareil.",
            "Обновление конфликтует с приложением на устройстве.",
            "更新与设备上的其他应用冲突。",
            "De update botst met een app op dit apparaat.",
            "Das Update steht mit einer App auf diesem Gerät in Konflikt."};
        /**
         * The update is not compatible with this device. It is a full sentence in every language.
         */
        static final String[] installIncompatible = {
            "This update is not compatible with this device.",
            "Hindi tugma ang update sa device na ito.",
            "Pembaruan tidak kompatibel dengan perangkat ini.",
            "Kemas kini tidak serasi dengan peranti ini.",
            "อัปเดตนี้ใช้กับอุปกรณ์นี้ไม่ได้",
            "A atualização não é compatível com este dispositivo.",
            "La actualización no es compatible con este dispositivo.",
            "La mise à jour est incompatible avec cet appareil.",
            "Обновление несовместимо с этим устройством.",
            "此更新与设备不兼容。", "Deze update werkt niet op dit apparaat.",
            "Dieses Update ist mit dem Gerät nicht kompatibel."};
        /**
         * The installation was blocked on the device. The examples given inside the text are part
         * of the translation, not values filled in by code.
         */
        static final String[] installBlocked = {
            "The installation was blocked on this device, for example by"
                + " Play Protect or a device policy.",
            "Na-block ang pag-install sa device, halimbawa ng Play Protect"
                + " o ng patakaran ng device.",
            "Pemasangan diblokir di perangkat ini, misalnya oleh Play"
                + " Protect atau kebijakan perangkat.",
            "Pemasangan disekat pada peranti ini, contohnya oleh"
                + " Play Protect atau dasar peranti.",
            "อุปกรณ์บล็อกการติดตั้ง เช่น โดย Play Protect"
                + " หรือนโยบายของอุปกรณ์",
            "A instalação foi bloqueada no dispositivo, por exemplo,"
                + " pelo Play Protect ou por uma política do dispositivo.",
            "La instalación está bloqueada, por ejemplo, por Play Protect"
                + " o por una política del dispositivo.",
            "L’installation est bloquée, par exemple par Play Protect"
                + " ou une règle de l’appareil.",
            "Установка заблокирована, например Play Защитой"
                + " или правилами устройства.",
            "安装已被阻止，可能是受 Play 保护机制或设备策略限制。",
            "De installatie is geblokkeerd op dit apparaat, bijvoorbeeld"
                + " door Play Protect of een apparaatbeleid.",
            "Die Installation wurde blockiert, etwa durch Play Protect"
                + " oder eine Geräterichtlinie."};
        /**
         * The update file is invalid at install time. This is different from invalidApk, which
         * refers to the downloaded file.
         */
        static final String[] installInvalid = {
            "The update file is invalid.", "Hindi wasto ang update file.",
            "Berkas pembaruan tidak valid.", "Fail kemas kini tidak sah.",
            "ไฟล์อัปเดตไม่ถูกต้อง",
            "O arquivo de atualização é inválido.",
            "El archivo de actualización no es válido.",
            "Le fichier de mise à jour est invalide.",
            "Недопустимый файл обновления.", "更新文件无效。",
            "Het updatebestand is ongeldig.",
            "Die Update-Datei ist ungültig."};
        /**
         * Catch-all installation error, a short phrase without a final stop like downloadFailed.
         * Indonesian and Malay share the same wording.
         */
        static final String[] installFailed = {
            "Installation failed", "Hindi na-install", "Pemasangan gagal",
            "Pemasangan gagal", "ติดตั้งไม่สำเร็จ",
            "Falha na instalação", "Error de instalación",
            "Échec de l’installation", "Ошибка установки", "安装失败",
            "Installatie mislukt", "Installation fehlgeschlagen"};
        /**
         * The installation could not be started. See installNotStarted for the nearly identical
         * text kept in a separate field.
         */
        static final String[] installStartFailed = {
            "The installation could not be started.",
            "Hindi masimulan ang pag-install.",
            "Pemasangan tidak dapat dimulai.",
            "Pemasangan tidak dapat dimulakan.",
            "เริ่มติดตั้งไม่สำเร็จ",
            "Não foi possível iniciar a instalação.",
            "No se pudo iniciar la instalación.",
            "Impossible de démarrer l’installation.",
            "Не удалось начать установку.", "无法开始安装。",
            "De installatie kon niet worden gestart.",
            "Die Installation konnte nicht gestartet werden."};
        /**
         * The update information could not be read. It has no detail and no placeholder.
         */
        static final String[] manifestBroken = {
            "The update information could not be read.",
            "Hindi mabasa ang impormasyon ng update.",
            "Informasi pembaruan tidak dapat dibaca.",
            "Maklumat kemas kini tidak dapat dibaca.",
            "อ่านข้อมูลอัปเดตไม่ได้",
            "Não foi possível ler os dados da atualização.",
            "No se pudo leer la información de la actualización.",
            "Impossible de lire les informations de mise à jour.",
            "Не удалось прочитать сведения об обновлении.",
            "无法读取更新信息。",
            "De update-informatie kon niet worden gelezen.",
            "Die Update-Informationen konnten nicht gelesen werden."};
        /**
         * Google Play could not be opened. The service name stays untranslated in every entry.
         */
        static final String[] storeFailed = {
            "Google Play could not be opened.",
            "Hindi mabuksan ang Google Play.",
            "Google Play tidak dapat dibuka.",
            "Google Play tidak dapat dibuka.",
            "เปิด Google Play ไม่สำเร็จ",
            "Não foi possível abrir o Google Play.",
            "No se pudo abrir Google Play.",
            "Impossible d’ouvrir Google Play.",
            "Не удалось открыть Google Play.", "无法打开 Google Play。",
            "Google Play kon niet worden geopend.",
            "Google Play konnte nicht geöffnet werden."};
        /**
         * Progress text while updates are looked up. Like the other progress texts, it ends in the
         * single ellipsis character.
         */
        static final String[] checkingUpdates = {
            "Checking for updates…",
            "Naghahanap ng mga update…", "Memeriksa pembaruan…",
            "Menyemak kemas kini…", "กำลังตรวจสอบอัปเดต…",
            "Procurando atualizações…", "Buscando actualizaciones…",
            "Recherche de mises à jour…", "Проверка обновлений…",
            "正在检查更新…", "Controleren op updates…",
            "Updates werden gesucht…"};
        /**
         * Progress text while patches are looked up. It pairs with checkingUpdates and uses the
         * same ellipsis form.
         */
        static final String[] checkingPatches = {
            "Checking for patches…", "Naghahanap ng mga patch…",
            "Memeriksa patch…", "Menyemak tampalan…",
            "กำลังตรวจสอบแพตช์…", "Procurando patches…",
            "Buscando parches…", "Recherche de correctifs…",
            "Проверка исправлений…", "正在检查补丁…",
            "Controleren op patches…", "Patches werden gesucht…"};

        /**
         * From here on, the texts deal with whether the game may run at all, not with updates. The
         * game's name is written into each entry rather than filled in.
         */
        static final String[] notGenuine = {
            "This copy of Norvane is not genuine.",
            "Hindi orihinal ang kopyang ito ng Norvane.",
            "Salinan Norvane ini tidak asli.",
            "Salinan Norvane ini tidak tulen.",
            "สำเนา Norvane นี้ไม่ใช่ของแท้",
            "Esta cópia do Norvane não é autêntica.",
            "Esta copia de Norvane no es auténtica.",
            "Cette copie de Norvane n’est pas authentique.",
            "Эта копия Norvane не является подлинной.", "这不是正版 Norvane。",
            "Deze kopie van Norvane is niet origineel.",
            "Diese Kopie von Norvane ist nicht echt."};
        /**
         * Each entry names the same download site in its text. A different site means editing all
         * twelve entries, because no placeholder or constant holds it.
         */
        static final String[] genuineSource = {
            "Download Norvane from norvane.example.",
            "I-download ang Norvane mula sa norvane.example.",
            "Unduh Norvane dari norvane.example.",
            "Muat turun Norvane dari norvane.example.",
            "ดาวน์โหลด Norvane จาก norvane.example",
            "Baixe o Norvane em norvane.example.",
            "Descarga Norvane desde norvane.example.",
            "Téléchargez Norvane depuis norvane.example.",
            "Скачайте Norvane с сайта norvane.example.", "请从 norvane.example 下载 Norvane。",
            "Download Norvane via norvane.example.",
            "Lade Norvane von norvane.example herunter."};
        /**
         * A refusal for emulators. The hint that follows it, emulatorHint, suggests where to play
         * instead.
         */
        static final String[] emulator = {
            "Sorry, Norvane does not run on emulators.",
            "Hindi tumatakbo ang Norvane sa emulator.",
            "Norvane tidak bisa dijalankan di emulator.",
            "Norvane tidak boleh dijalankan pada emulator.",
            "Norvane ไม่รองรับโปรแกรมจำลอง",
            "O Norvane não funciona em emuladores.",
            "Norvane no funciona en emuladores.",
            "Norvane ne fonctionne pas sur les émulateurs.",
            "Norvane не работает в эмуляторах.", "Norvane 无法在模拟器上运行。",
            "Sorry, Norvane werkt niet op emulators.",
            "Norvane läuft nicht auf Emulatoren."};
        /**
         * Hint paired with emulator. Along with clonedHint, noVulkanHint, gpuDriverHint and
         * startFailedChoose or startFailedLater, it follows its message as a second line.
         */
        static final String[] emulatorHint = {
            "Play on an Android phone or tablet, or with the PC client"
                + " on a computer.",
            "Maglaro sa Android phone o tablet, o gamitin ang PC"
                + " client sa computer.",
            "Mainkan di ponsel atau tablet Android, atau gunakan"
                + " klien PC di komputer.",
            "Main pada telefon atau tablet Android, atau gunakan"
                + " klien PC pada komputer.",
            "โปรดเล่นบนโทรศัพท์หรือแท็บเล็ต Android หรือใช้ไคลเอนต์พีซีบนคอมพิวเตอร์",
            "Jogue em um celular ou tablet Android ou use o cliente"
                + " de PC no computador.",
            "Juega en un teléfono o tableta Android o usa el cliente"
                + " de PC en un ordenador.",
            "Jouez sur un téléphone ou une tablette Android, ou"
                + " utilisez le client PC sur ordinateur.",
            "Играйте на телефоне или планшете Android либо установите"
                + " ПК-клиент на компьютер.",
            "请使用 Android 手机、平板电脑或电脑上的 PC 客户端游玩。",
            "Speel op een Android-telefoon of -tablet, of met de"
                + " pc-client op een computer.",
            "Spiele auf einem Android-Smartphone oder -Tablet oder"
                + " mit dem PC-Client am Computer."};
        /**
         * A refusal for a cloned app or a second profile. clonedHint spells out the kinds of
         * profile meant.
         */
        static final String[] cloned = {
            "Sorry, Norvane does not run in a cloned app or a second"
                + " profile.",
            "Hindi tumatakbo ang Norvane sa isang naka-clone na app"
                + " o pangalawang profile.",
            "Norvane tidak bisa berjalan di aplikasi klona atau"
                + " profil kedua.",
            "Norvane tidak boleh berjalan dalam aplikasi klon"
                + " atau profil kedua.",
            "Norvane ไม่รองรับแอปโคลนหรือโปรไฟล์ที่สอง",
            "O Norvane não funciona em aplicativos clonados nem"
                + " em perfis secundários.",
            "Norvane no funciona en aplicaciones clonadas ni en"
                + " perfiles secundarios.",
            "Norvane ne fonctionne pas dans une application clonée"
                + " ni dans un profil secondaire.",
            "Norvane не работает в клонированных приложениях и"
                + " дополнительных профилях.",
            "Norvane 无法在应用分身或第二个用户配置中运行。",
            "Sorry, Norvane werkt niet in een gekloonde app of"
                + " een tweede profiel.",
            "Norvane läuft nicht als App-Klon oder in einem"
                + " zweiten Profil."};
        /**
         * Lists the profile kinds to avoid, in each language's terms: dual app, app clone, work
         * profile, second space. The list is part of the text, so adding a kind means editing all
         * twelve entries.
         */
        static final String[] clonedHint = {
            "Open Norvane in your phone's main profile, not in a"
                + " dual app, app clone, work profile or second space.",
            "Buksan ang Norvane sa pangunahing profile ng telepono,"
                + " sa labas ng dual app, app clone, work profile o"
                + " second space.",
            "Buka Norvane di profil utama ponsel, di luar aplikasi"
                + " ganda, klona, profil kerja, atau ruang kedua.",
            "Buka Norvane dalam profil utama telefon, di luar"
                + " aplikasi dwi, aplikasi klon, profil kerja atau"
                + " ruang kedua.",
            "เปิด Norvane ในโปรไฟล์หลักของโทรศัพท์"
                + " โดยออกจากแอปคู่ แอปโคลน"
                + " โปรไฟล์งาน หรือพื้นที่ที่สอง",
            "Abra o Norvane no perfil principal do celular, fora"
                + " de apps duplos, clones, perfis de trabalho ou"
                + " segundo espaço.",
            "Abre Norvane en el perfil principal del teléfono, fuera"
                + " de aplicaciones duales, clones, perfiles de trabajo"
                + " o segundos espacios.",
            "Ouvrez Norvane dans le profil principal du téléphone,"
                + " hors application double, clone, profil professionnel"
                + " ou second espace.",
            "Откройте Norvane в основном профиле телефона, вне"
                + " двойных приложений, клонов, рабочего профиля"
                + " и второго пространства.",
            "请在手机的主用户中打开 Norvane，退出双开应用、应用克隆、工作资料或第二空间。",
            "Open Norvane in het hoofdprofiel van je telefoon,"
                + " niet in een dubbele app, app-kloon, werkprofiel"
                + " of tweede ruimte.",
            "Öffne Norvane im Hauptprofil des Telefons, außerhalb"
                + " von Dual-Apps, App-Klonen, Arbeitsprofilen oder"
                + " Zweitbereichen."};
        /**
         * A refusal for a device without a required graphics API. The API's name stays
         * untranslated in every entry.
         */
        static final String[] noVulkan = {
            "Sorry, Norvane does not run on this device: it has no"
                + " Vulkan graphics.",
            "Walang Vulkan graphics ang device na ito,"
                + " kaya hindi rito tumatakbo ang Norvane.",
            "Perangkat ini tidak mendukung grafis Vulkan yang"
                + " diperlukan Norvane.",
            "Peranti ini tidak menyokong grafik Vulkan yang"
                + " diperlukan oleh Norvane.",
            "อุปกรณ์นี้ไม่รองรับกราฟิก Vulkan"
                + " ที่ Norvane ต้องใช้",
            "Este dispositivo não tem suporte a Vulkan, necessário"
                + " para o Norvane.",
            "Este dispositivo carece de los gráficos Vulkan"
                + " que necesita Norvane.",
            "Cet appareil ne prend pas en charge les graphismes"
                + " Vulkan nécessaires à Norvane.",
            "Устройство не поддерживает графику Vulkan,"
                + " необходимую Norvane.",
            "此设备不支持 Norvane 所需的 Vulkan 图形功能。",
            "Sorry, Norvane werkt niet op dit toestel: het heeft"
                + " geen Vulkan-graphics.",
            "Dieses Gerät unterstützt die für Norvane erforderliche"
                + " Vulkan-Grafik nicht."};
        /**
         * Hint paired with noVulkan. It suggests another device or the PC client.
         */
        static final String[] noVulkanHint = {
            "The game draws with Vulkan. Play on another device, or"
                + " with the PC client on a computer.",
            "Vulkan ang gamit ng laro. Maglaro sa ibang device o"
                + " gamitin ang PC client sa computer.",
            "Game dirender dengan Vulkan. Mainkan di perangkat lain"
                + " atau gunakan klien PC.",
            "Permainan menggunakan Vulkan. Main pada peranti lain"
                + " atau gunakan klien PC.",
            "เกมใช้ Vulkan ในการแสดงผล"
                + " โปรดเล่นบนอุปกรณ์อื่นหรือใช้ไคลเอนต์พีซี",
            "O jogo usa Vulkan. Jogue em outro dispositivo ou use"
                + " o cliente de PC.",
            "El juego usa Vulkan. Juega en otro dispositivo o usa"
                + " el cliente de PC.",
            "Le jeu utilise Vulkan. Jouez sur un autre appareil"
                + " ou utilisez le client PC.",
            "Игра использует Vulkan. Выберите другое устройство"
                + " или ПК-клиент.",
            "游戏使用 Vulkan 渲染。请换一台设备或使用 PC 客户端。",
            "Het spel tekent met Vulkan. Speel op een ander toestel,"
                + " of met de pc-client op een computer.",
            "Das Spiel verwendet Vulkan. Nutze ein anderes Gerät"
                + " oder den PC-Client."};
        /**
         * A refusal tied to the device's graphics driver, worded as "not yet". gpuDriverHint
         * follows with what to try.
         */
        static final String[] gpuDriver = {
            "Sorry, Norvane can't run on this device's graphics"
                + " driver yet.",
            "Hindi pa kayang patakbuhin ng graphics driver"
                + " ng device na ito ang Norvane.",
            "Norvane belum mendukung driver grafis perangkat ini.",
            "Norvane belum menyokong pemacu grafik peranti ini.",
            "Norvane ยังไม่รองรับไดรเวอร์กราฟิกของอุปกรณ์นี้",
            "O Norvane ainda não funciona com o driver gráfico"
                + " deste dispositivo.",
            "Norvane aún no funciona con el controlador gráfico"
                + " de este dispositivo.",
            "Norvane ne fonctionne pas encore avec le pilote"
                + " graphique de cet appareil.",
            "Norvane пока не поддерживает графический драйвер"
                + " этого устройства.",
            "Norvane 暂不支持此设备的图形驱动程序。",
            "Sorry, Norvane kan nog niet werken met de grafische"
                + " driver van dit toestel.",
            "Norvane unterstützt den Grafiktreiber dieses Geräts"
                + " noch nicht."};

        /**
         * The longest hint. It holds up to three suggestions in one or two sentences, so each
         * entry is joined from several constant pieces.
         */
        static final String[] gpuDriverHint = {
            "Norvane sends the crash reports to its team. Try again"
                + " after an update of Norvane or of the device,"
                + " or play with the PC client on a computer.",
            "Ipinapadala ng Norvane ang crash report sa team."
                + " Subukan ulit matapos i-update ang Norvane"
                + " o ang device, o gamitin ang PC client.",
            "Norvane mengirim laporan kerusakan ke timnya."
                + " Coba lagi setelah memperbarui Norvane"
                + " atau perangkat, atau gunakan klien PC.",
            "Norvane menghantar laporan ranap kepada pasukannya."
                + " Cuba lagi selepas mengemas kini Norvane"
                + " atau peranti, atau gunakan klien PC.",
            "Norvane ส่งรายงานข้อขัดข้องให้ทีมงาน"
                + " โปรดลองอีกครั้งหลังอัปเดต Norvane"
                + " หรืออุปกรณ์ หรือใช้ไคลเอนต์พีซี",
            "O Norvane envia relatórios de falha à equipe."
                + " Tente após atualizar o Norvane ou o dispositivo,"
                + " ou use o cliente de PC.",
            "Norvane envía informes de fallos a su equipo."
                + " Prueba tras actualizar Norvane o el dispositivo,"
                + " o usa el cliente de PC.",
            "Norvane envoie les rapports d’incident à son équipe."
                + " Réessayez après une mise à jour du jeu ou"
                + " de l’appareil, ou utilisez le client PC.",
            "Norvane отправляет отчёты о сбоях разработчикам."
                + " Попробуйте после обновления игры или устройства"
                + " либо используйте ПК-клиент.",
            "Norvane 会向团队发送崩溃报告。请在更新游戏或设备后重试，也可使用 PC 客户端。",
            "Norvane stuurt de crashmeldingen naar het team."
                + " Probeer het opnieuw na een update van Norvane"
                + " of van het toestel, of speel met de pc-client"
                + " op een computer.",
            "Norvane sendet Absturzberichte an das Team. Versuche"
                + " es nach einem Update des Spiels oder Geräts"
                + " erneut oder nutze den PC-Client."};

        /**
         * Each entry holds one %s and is exposed unformatted through a package-visible field.
         * Whoever fills it must pass exactly one argument. With none, String.format throws
         * MissingFormatArgumentException.
         */
        static final String[] startFailedFormat = {
            "Norvane could not start %s.",
            "Hindi masimulan ng Norvane ang %s.",
            "Norvane tidak dapat memulai %s.",
            "Norvane tidak dapat memulakan %s.",
            "Norvane ไม่สามารถเริ่ม %s ได้",
            "O Norvane não conseguiu iniciar %s.",
            "Norvane no pudo iniciar %s.",
            "Norvane n’a pas pu lancer %s.",
            "Norvane не удалось запустить %s.", "Norvane 无法启动 %s。",
            "Norvane kon %s niet starten.",
            "Norvane konnte %s nicht starten."};
        /**
         * A full-sentence reason for a failed start, about this server's game data. It has no
         * placeholder of its own.
         */
        static final String[] startFailedData = {
            "This server's game data could not be loaded.",
            "Hindi ma-load ang game data ng server na ito.",
            "Data game untuk server ini tidak dapat dimuat.",
            "Data permainan pelayan ini tidak dapat dimuatkan.",
            "โหลดข้อมูลเกมของเซิร์ฟเวอร์นี้ไม่สำเร็จ",
            "Não foi possível carregar os dados deste servidor.",
            "No se pudieron cargar los datos de este servidor.",
            "Impossible de charger les données de jeu de ce serveur.",
            "Не удалось загрузить игровые данные этого сервера.",
            "无法加载此服务器的游戏数据。", "De speldata van deze server kon niet worden geladen.",
            "Die Spieldaten dieses Servers konnten nicht geladen werden."};
        /**
         * Start-failure reason about the graphics. Like its neighbours, it is a complete sentence
         * with a final stop.
         */
        static final String[] startFailedGraphics = {
            "The graphics could not start.",
            "Hindi masimulan ang graphics.",
            "Grafis tidak dapat dimulai.",
            "Grafik tidak dapat dimulakan.",
            "เริ่มระบบกราฟิกไม่สำเร็จ",
            "Não foi possível iniciar os gráficos.",
            "No se pudieron iniciar los gráficos.",
            "Impossible de démarrer le moteur graphique.",
            "Не удалось запустить графическую систему.",
            "无法启动图形系统。", "De graphics konden niet starten.",
            "Die Grafik konnte nicht gestartet werden."};
        /**
         * Start-failure reason about the network. It is worded in parallel with
         * startFailedGraphics.
         */
        static final String[] startFailedNetwork = {
            "The network could not start.",
            "Hindi masimulan ang network.",
            "Jaringan tidak dapat dimulai.",
            "Rangkaian tidak dapat dimulakan.",
            "เริ่มระบบเครือข่ายไม่สำเร็จ",
            "Não foi possível iniciar a rede.",
            "No se pudo iniciar la red.",
            "Impossible de démarrer le réseau.",
            "Не удалось запустить сеть.", "无法启动网络。",
            "Het netwerk kon niet starten.",
            "Das Netzwerk konnte nicht gestartet werden."};
        /**
         * Start-failure reason about the game window not opening.
         */
        static final String[] startFailedWindow = {
            "The game window could not open.",
            "Hindi mabuksan ang window ng laro.",
            "Jendela game tidak dapat dibuka.",
            "Tetingkap permainan tidak dapat dibuka.",
            "เปิดหน้าต่างเกมไม่สำเร็จ",
            "Não foi possível abrir a janela do jogo.",
            "No se pudo abrir la ventana del juego.",
            "Impossible d’ouvrir la fenêtre du jeu.",
            "Не удалось открыть окно игры.", "无法打开游戏窗口。",
            "Het spelvenster kon niet openen.",
            "Das Spielfenster konnte nicht geöffnet werden."};
        /**
         * Catch-all start-failure reason for anything that failed before the login screen.
         */
        static final String[] startFailedOther = {
            "Something failed before the login screen.",
            "Nagkaaberya bago lumabas ang login screen.",
            "Terjadi kesalahan sebelum layar masuk.",
            "Ralat berlaku sebelum skrin log masuk.",
            "เกิดข้อผิดพลาดก่อนถึงหน้าจอเข้าสู่ระบบ",
            "Ocorreu um erro antes da tela de login.",
            "Ocurrió un error antes de la pantalla de inicio de sesión.",
            "Une erreur est survenue avant l’écran de connexion.",
            "Произошла ошибка до появления экрана входа.",
            "进入登录界面前发生了错误。", "Er ging iets mis voor het inlogscherm.",
            "Vor dem Anmeldebildschirm ist ein Fehler aufgetreten."};
        /**
         * One of two follow-up hints for a failed start. It offers another server, while
         * startFailedLater offers waiting or an update.
         */
        static final String[] startFailedChoose = {
            "Choose another server, or try again later.",
            "Pumili ng ibang server o subukan ulit mamaya.",
            "Pilih server lain atau coba lagi nanti.",
            "Pilih pelayan lain atau cuba lagi kemudian.",
            "เลือกเซิร์ฟเวอร์อื่นหรือลองอีกครั้งภายหลัง",
            "Escolha outro servidor ou tente novamente mais tarde.",
            "Elige otro servidor o inténtalo más tarde.",
            "Choisissez un autre serveur ou réessayez plus tard.",
            "Выберите другой сервер или попробуйте позже.",
            "请选择其他服务器或稍后重试。", "Kies een andere server, of probeer het later opnieuw.",
            "Wähle einen anderen Server oder versuche es später erneut."};
        /**
         * The other follow-up hint, with no server choice. It suggests trying later or after an
         * update of the game.
         */
        static final String[] startFailedLater = {
            "Try again later, or after an update of Norvane.",
            "Subukan ulit mamaya o pagkatapos i-update ang Norvane.",
            "Coba lagi nanti atau setelah memperbarui Norvane.",
            "Cuba lagi kemudian atau selepas mengemas kini Norvane.",
            "ลองอีกครั้งภายหลังหรือหลังอัปเดต Norvane",
            "Tente mais tarde ou depois de atualizar o Norvane.",
            "Inténtalo más tarde o después de actualizar Norvane.",
            "Réessayez plus tard ou après une mise à jour de Norvane.",
            "Попробуйте позже или после обновления Norvane.",
            "请稍后或更新 Norvane 后重试。", "Probeer het later opnieuw, of na een update van Norvane.",
            "Versuche es später oder nach einem Update von Norvane erneut."};
        /**
         * Button caption whose wording matches the first half of startFailedChoose in most
         * languages.
         */
        static final String[] chooseServer = {
            "Choose another server", "Pumili ng ibang server",
            "Pilih server lain", "Pilih pelayan lain",
            "เลือกเซิร์ฟเวอร์อื่น", "Escolher outro servidor",
            "Elegir otro servidor", "Choisir un autre serveur",
            "Выбрать другой сервер", "选择其他服务器",
            "Kies een andere server", "Anderen Server wählen"};
        /**
         * The required Android version, 10, is written into every entry rather than formatted in.
         * Changing the minimum means editing all twelve.
         */
        static final String[] needsAndroid10 = {
            "Norvane needs Android 10 or newer, and this device runs"
                + " an older Android.",
            "Kailangan ng Norvane ang Android 10 o mas bago."
                + " Mas luma ang Android sa device na ito.",
            "Norvane memerlukan Android 10 atau lebih baru."
                + " Versi Android perangkat ini terlalu lama.",
            "Norvane memerlukan Android 10 atau lebih baharu."
                + " Versi Android peranti ini terlalu lama.",
            "Norvane ต้องใช้ Android 10 ขึ้นไป"
                + " แต่ Android บนอุปกรณ์นี้เป็นเวอร์ชันเก่า",
            "O Norvane exige Android 10 ou superior."
                + " Este dispositivo usa uma versão mais antiga.",
            "Norvane necesita Android 10 o posterior."
                + " Este dispositivo usa una versión anterior.",
            "Norvane nécessite Android 10 ou une version ultérieure."
                + " Cet appareil utilise une version plus ancienne.",
            "Для Norvane нужна версия Android не ниже 10."
                + " На устройстве установлена более ранняя версия.",
            "Norvane 需要 Android 10 或更高版本。此设备使用的 Android 版本较旧。",
            "Norvane heeft Android 10 of nieuwer nodig,"
                + " en dit toestel draait een oudere Android.",
            "Norvane benötigt Android 10 oder neuer."
                + " Auf diesem Gerät läuft eine ältere Version."};
        /**
         * Caption for closing. Indonesian and Malay share "Tutup".
         */
        static final String[] close = {
            "Close", "Isara", "Tutup", "Tutup", "ปิด",
            "Fechar", "Cerrar", "Fermer", "Закрыть",
            "关闭", "Sluiten", "Schließen"};
        /**
         * Each entry holds one %s, filled only through versionLabel. French and German keep the
         * English word "Version".
         */
        static final String[] versionFormat = {
            "Version %s", "Bersyon %s", "Versi %s",
            "Versi %s", "เวอร์ชัน %s", "Versão %s",
            "Versión %s", "Version %s", "Версия %s",
            "版本 %s", "Versie %s", "Version %s"};
        /**
         * Label for a language choice. Entries are plain words, some shared (Indonesian and Malay
         * "Bahasa", Portuguese and Spanish "Idioma").
         */
        static final String[] language = {
            "Language", "Wika", "Bahasa", "Bahasa",
            "ภาษา", "Idioma", "Idioma", "Langue",
            "Язык", "语言", "Taal", "Sprache"};
        /**
         * Label for following the system language instead of a fixed one.
         */
        static final String[] systemLanguage = {
            "System language", "Wika ng system", "Bahasa sistem",
            "Bahasa sistem", "ภาษาของระบบ", "Idioma do sistema",
            "Idioma del sistema", "Langue du système",
            "Язык системы", "系统语言", "Systeemtaal", "Systemsprache"};

        /**
         * Title asking the user to turn the phone. rotateSubtitle and rotateContinue complete the
         * same prompt.
         */
        static final String[] rotateTitle = {
            "Rotate your phone", "Ihiga ang telepono",
            "Putar ponselmu", "Pusingkan telefon anda",
            "หมุนโทรศัพท์ของคุณ", "Gire o celular",
            "Gira el teléfono", "Tournez votre téléphone",
            "Поверните телефон", "请旋转手机", "Draai je telefoon",
            "Drehe dein Smartphone"};
        /**
         * Subtitle without a final stop in any language, unlike the full-sentence messages.
         */
        static final String[] rotateSubtitle = {
            "Norvane is played in landscape",
            "Pahalang nilalaro ang Norvane",
            "Norvane dimainkan dalam mode lanskap",
            "Norvane dimainkan dalam mod landskap",
            "Norvane เล่นในแนวนอน",
            "Norvane é jogado na horizontal",
            "Norvane se juega en horizontal",
            "Norvane se joue en mode paysage",
            "В Norvane играют в альбомной ориентации",
            "请横屏游玩 Norvane", "Je speelt Norvane in liggende stand",
            "Norvane wird im Querformat gespielt"};
        /**
         * Prompt to tap. The Russian entry is much longer than the others.
         */
        static final String[] rotateContinue = {
            "Tap to continue", "I-tap para magpatuloy",
            "Ketuk untuk melanjutkan", "Ketik untuk meneruskan",
            "แตะเพื่อดำเนินการต่อ", "Toque para continuar",
            "Toca para continuar", "Touchez pour continuer",
            "Коснитесь экрана, чтобы продолжить", "轻触以继续",
            "Tik om door te gaan", "Zum Fortfahren tippen"};
    }

    /** Language tag for each index into the {@link Words} arrays. */
    static final String[] TAGS = {
        "en", "fil", "id", "ms", "th", "pt-BR", "es", "fr",
        "ru", "zh-CN", "nl", "de"
    };

    /** Bytes in one mebibyte. */
    private static final double MEGABYTE = 1024.0 * 1024.0;

    /**
     * Maps a locale to a slot of TAGS, or to -1 when no translation fits. Only the language is
     * read, plus script and region for Chinese, so regional variants share a slot: es-MX and es-ES
     * both give 6, and pt-PT gives 5 like pt-BR. Because getLanguage never contains a hyphen, the
     * "pt-BR" and "zh-CN" tags can only be reached through the remapping below. A null locale
     * throws NullPointerException on the first line.
     */
    static int languageIndex(Locale desired) {
        String tag = desired.getLanguage();
        // Older and alternative codes of the translated languages.
        if ("tl".equals(tag)) {
            // A locale that already reports "fil" needs no change, since it matches TAGS directly
            // at index 1.
            tag = "fil";
        }
        // Locale may report Indonesian under the older code "in", so both "in" and "id" end at
        // index 2.
        if ("in".equals(tag)) {
            tag = "id";
        }
        if ("pt".equals(tag)) {
            // Every Portuguese locale, including Portugal's, lands on the Brazilian slot, index 5.
            tag = "pt-BR";
        }
        if ("zh".equals(tag)) {
            // Only simplified Chinese is translated; traditional Chinese, named
            // by its script or by its region, matches no tag.
            String script = desired.getScript();
            // getCountry returns the region in upper case, or an empty string when there is none.
            // An empty region matches none of the tested codes.
            String region = desired.getCountry();
            // Worked cases: zh-Hans-HK has script Hans and gives "zh-CN" despite its region. zh-TW
            // and zh-Hant give "xx". Plain zh and zh-SG have no script and no listed region, so
            // they give "zh-CN". "xx" is simply a tag that is not in TAGS, so the loop finds
            // nothing and returns -1.
            tag = ("Hans".equals(script)
                || !("Hant".equals(script)
                     || "TW".equals(region) || "HK".equals(region)
                     || "MO".equals(region)))
                ? "zh-CN" : "xx";
        }
        // A linear search over twelve tags. TAGS has no duplicates, so at most one index can
        // match.
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(tag)) {
                return i;
            }
        }
        // -1 means there is no translation. languageIndex does not fall back itself; forLocale
        // turns this into English.
        return -1;
    }

    /**
     * Builds the text set for a locale, as a new instance on every call with nothing cached. An
     * unmatched locale is replaced by Locale.ENGLISH instead of being kept, so number formatting
     * matches the English texts: a Japanese device gets "12.5 MB". A matched locale is kept whole,
     * region included, so a de-AT device gets German texts formatted by de-AT rules.
     */
    static UpdateStrings forLocale(Locale desired) {
        int preferred = languageIndex(desired);
        // Languages outside the catalogue fall back to English.
        return preferred < 0 ? new UpdateStrings(Locale.ENGLISH, 0)
                             : new UpdateStrings(desired, preferred);
    }

    /**
     * Private because the two labels are only read by versions(), which adds the colons and the
     * arrow around them.
     */
    private final String installedLabel;
    private final String newLabel;

    /**
     * The locale passed to every String.format call here. It is Locale.ENGLISH whenever forLocale
     * fell back, so decimal separators always agree with the language of the text.
     */
    final Locale locale;
    /**
     * The package-visible fields from here on are plain texts taken from Words at one index. They
     * are final, so an instance keeps its language for life. Switching languages means a new
     * forLocale call.
     */
    final String titleAvailable;
    final String titleRequired;
    final String whatsNew;
    final String noNotes;
    final String update;
    final String later;
    final String exit;
    final String retry;
    final String continueToGame;
    final String openSettings;
    final String mandatoryNotice;
    final String installNotice;
    final String playNotice;
    final String connecting;
    final String downloading;
    final String verifying;
    final String redownloading;
    final String downloadComplete;
    final String installing;
    final String confirmInstall;
    final String installed;
    final String noInternet;
    final String downloadFailed;
    /**
     * Private pattern, read only by httpFailed, which supplies the single int it expects.
     */
    private final String httpFailedFormat;
    /**
     * Private pattern, read only by notEnoughStorage, which supplies two longs in needed-then-free
     * order.
     */
    private final String storageFormat;
    final String damaged;
    final String invalidApk;
    final String wrongPackage;
    final String wrongVersion;
    final String notNewer;
    final String wrongSignature;
    final String permissionExplain;
    final String permissionDenied;
    final String settingsMissing;
    final String installCancelled;
    final String installNotStarted;
    final String installStorage;
    final String installConflict;
    final String installIncompatible;
    final String installBlocked;
    final String installInvalid;
    final String installFailed;
    final String installStartFailed;
    final String manifestBroken;
    final String storeFailed;
    final String checkingUpdates;
    final String checkingPatches;
    final String notGenuine;
    final String genuineSource;
    final String emulator;
    final String emulatorHint;
    final String cloned;
    final String clonedHint;
    final String noVulkan;
    final String noVulkanHint;
    final String gpuDriver;
    final String gpuDriverHint;
    /**
     * Unlike the other patterns, this one is package-visible and stays unformatted. No method here
     * fills its %s.
     */
    final String startFailedFormat;
    final String startFailedData;
    final String startFailedGraphics;
    final String startFailedNetwork;
    final String startFailedWindow;
    final String startFailedOther;
    final String startFailedChoose;
    final String startFailedLater;
    final String chooseServer;
    final String needsAndroid10;
    final String close;
    /**
     * Private pattern, read only by versionLabel, which also handles the null and empty cases.
     */
    private final String versionFormat;
    final String language;
    final String systemLanguage;
    final String rotateTitle;
    final String rotateSubtitle;
    final String rotateContinue;

    /**
     * Copies the entry at index from every Words array. The index must lie in 0..11; forLocale
     * passes either 0 or an index found by languageIndex. The first construction also initialises
     * Words, which builds all its arrays at once. From then on, instances only copy references.
     * The locale is stored exactly as given.
     */
    private UpdateStrings(Locale which, int index) {
        this.locale = which;
        this.titleAvailable = Words.titleAvailable[index];
        this.titleRequired = Words.titleRequired[index];
        this.installedLabel = Words.installedLabel[index];
        this.newLabel = Words.newLabel[index];
        this.whatsNew = Words.whatsNew[index];
        this.noNotes = Words.noNotes[index];
        this.update = Words.update[index];
        this.later = Words.later[index];
        this.exit = Words.exit[index];
        this.retry = Words.retry[index];
        this.continueToGame = Words.continueToGame[index];
        this.openSettings = Words.openSettings[index];
        this.mandatoryNotice = Words.mandatoryNotice[index];
        this.installNotice = Words.installNotice[index];
        this.playNotice = Words.playNotice[index];
        this.connecting = Words.connecting[index];
        this.downloading = Words.downloading[index];
        this.verifying = Words.verifying[index];
        this.redownloading = Words.redownloading[index];
        this.downloadComplete = Words.downloadComplete[index];
        this.installing = Words.installing[index];
        this.confirmInstall = Words.confirmInstall[index];
        this.installed = Words.installed[index];
        this.noInternet = Words.noInternet[index];
        this.downloadFailed = Words.downloadFailed[index];
        this.httpFailedFormat = Words.httpFailedFormat[index];
        this.storageFormat = Words.storageFormat[index];
        this.damaged = Words.damaged[index];
        this.invalidApk = Words.invalidApk[index];
        this.wrongPackage = Words.wrongPackage[index];
        this.wrongVersion = Words.wrongVersion[index];
        this.notNewer = Words.notNewer[index];
        this.wrongSignature = Words.wrongSignature[index];
        this.permissionExplain = Words.permissionExplain[index];
        this.permissionDenied = Words.permissionDenied[index];
        this.settingsMissing = Words.settingsMissing[index];
        this.installCancelled = Words.installCancelled[index];
        this.installNotStarted = Words.installNotStarted[index];
        this.installStorage = Words.installStorage[index];
        this.installConflict = Words.installConflict[index];
        this.installIncompatible = Words.installIncompatible[index];
        this.installBlocked = Words.installBlocked[index];
        this.installInvalid = Words.installInvalid[index];
        this.installFailed = Words.installFailed[index];
        this.installStartFailed = Words.installStartFailed[index];
        this.manifestBroken = Words.manifestBroken[index];
        this.storeFailed = Words.storeFailed[index];
        this.checkingUpdates = Words.checkingUpdates[index];
        this.checkingPatches = Words.checkingPatches[index];
        this.notGenuine = Words.notGenuine[index];
        this.genuineSource = Words.genuineSource[index];
        this.emulator = Words.emulator[index];
        this.emulatorHint = Words.emulatorHint[index];
        this.cloned = Words.cloned[index];
        this.clonedHint = Words.clonedHint[index];
        this.noVulkan = Words.noVulkan[index];
        this.noVulkanHint = Words.noVulkanHint[index];
        this.gpuDriver = Words.gpuDriver[index];
        this.gpuDriverHint = Words.gpuDriverHint[index];
        this.startFailedFormat = Words.startFailedFormat[index];
        this.startFailedData = Words.startFailedData[index];
        this.startFailedGraphics = Words.startFailedGraphics[index];
        this.startFailedNetwork = Words.startFailedNetwork[index];
        this.startFailedWindow = Words.startFailedWindow[index];
        this.startFailedOther = Words.startFailedOther[index];
        this.startFailedChoose = Words.startFailedChoose[index];
        this.startFailedLater = Words.startFailedLater[index];
        this.chooseServer = Words.chooseServer[index];
        this.needsAndroid10 = Words.needsAndroid10[index];
        this.close = Words.close[index];
        this.versionFormat = Words.versionFormat[index];
        this.language = Words.language[index];
        this.systemLanguage = Words.systemLanguage[index];
        this.rotateTitle = Words.rotateTitle[index];
        this.rotateSubtitle = Words.rotateSubtitle[index];
        this.rotateContinue = Words.rotateContinue[index];
    }

    /**
     * Returns null, not an empty string, for a missing or empty version, so callers must check
     * before showing it. For "2.4.1" it gives "Version 2.4.1" in English and "Versão 2.4.1" in
     * Portuguese.
     */
    String versionLabel(String version) {
        return version == null || version.isEmpty()
            ? null : String.format(locale, versionFormat, version);
    }

    /**
     * Joins display name and numeric code. ("2.4.1", 57) gives "2.4.1 (57)", while a null or empty
     * name gives just "57". The code is added by plain concatenation, so no locale grouping
     * applies, and 12345 stays "12345" in German too.
     */
    String version(String name, long code) {
        return name == null || name.isEmpty()
            ? String.valueOf(code) : name + " (" + code + ")";
    }

    /**
     * Builds a comparison line. ("2.4.0 (56)", "2.4.1 (57)") in English gives "Installed: 2.4.0
     * (56)   →   New: 2.4.1 (57)", and a null candidate returns only the first part. The arrow is
     * U+2192 with three spaces on each side. Unlike versionLabel, an empty candidate is not
     * treated as missing and yields "New: " with nothing after it.
     */
    String versions(String installed, String candidate) {
        String text = installedLabel + ": " + installed;
        return candidate == null ? text
            : text + "   \u2192   " + newLabel + ": " + candidate;
    }

    /**
     * Fills the status into the localised pattern: 503 gives "Download failed (HTTP 503)" in
     * English and "Download fehlgeschlagen (HTTP 503)" in German. The value is printed without
     * grouping, so any int status is shown exactly.
     */
    String httpFailed(int status) {
        return String.format(locale, httpFailedFormat, status);
    }

    /**
     * Needed 150,000,000 bytes divided by 1,048,576 is about 143.05, which rounds up to 144. Free
     * 100,000,000 bytes is about 95.37, which rounds down to 95. The result is "Not enough
     * storage: 144 MB needed, 95 MB free". Rounding this way never shows more free space or less
     * need than is true. A free value of -5 is clamped to 0 before dividing.
     */
    String notEnoughStorage(long neededBytes, long freeBytes) {
        // Needed space rounds up, free space rounds down; a negative free
        // count shows as zero.
        return String.format(locale, storageFormat,
            (long) Math.ceil(neededBytes / MEGABYTE),
            (long) Math.floor(Math.max(0L, freeBytes) / MEGABYTE));
    }

    /**
     * Whole-number percentage, truncated by integer division: 512 of 2048 gives "25%", and 2047 of
     * 2048 gives "99%", never 100 early. "%%" writes a literal percent sign. The cap turns a
     * received count above total into "100%". A total of zero or less returns an empty string
     * rather than dividing by zero.
     */
    String percent(long received, long total) {
        return total > 0 ? String.format(locale, "%d%%",
            Math.min(100, received * 100L / total)) : "";
    }

    /**
     * Shows one decimal in the chosen locale. 13,107,200 of 104,857,600 bytes gives "12.5 / 100.0
     * MB" in English and "12,5 / 100,0 MB" in French. With an unknown total (zero or less), only
     * "12.5 MB" is shown. The unit stays "MB" in every language, unlike storageFormat.
     */
    String megabytes(long received, long total) {
        return total > 0 ? String.format(locale, "%.1f / %.1f MB",
            received / MEGABYTE, total / MEGABYTE)
            : String.format(locale, "%.1f MB", received / MEGABYTE);
    }

    /**
     * Picks a unit by size. Zero or a negative rate gives an empty string. Below 1,048,576 bytes
     * per second, integer division by 1024 gives whole KB, so 512,000 shows "500 KB/s" and
     * 1,047,552 shows "1023 KB/s". From 1,048,576 up, one decimal of MB is shown: exactly that
     * value is "1.0 MB/s", and 2,621,440 is "2.5 MB/s".
     */
    String speed(long bytesPerSecond) {
        if (bytesPerSecond <= 0) {
            return "";
        }
        // The long rate is widened to double for the comparison with MEGABYTE. This is exact for
        // any rate a download could reach, so the switch happens precisely at 1,048,576.
        return bytesPerSecond < MEGABYTE
            ? String.format(locale, "%d KB/s", bytesPerSecond / 1024)
            : String.format(locale, "%.1f MB/s", bytesPerSecond / MEGABYTE);
    }
}
