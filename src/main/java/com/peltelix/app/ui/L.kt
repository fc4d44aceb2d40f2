/*
 * Localizes the kiosk's on-screen text in two ways. t() turns one English phrase or template key
 * into the current language and fills in its arguments. tree() walks a view hierarchy and rewrites
 * every TextView whose English text it recognizes. Both read the language through lang() on every
 * call, so a language change shows on the next call with no cached state to clear. The only
 * mutable state is a tag written onto each TextView the first time tree() sees it, which keeps
 * that view's English source for later passes.
 */
package com.peltelix.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.peltelix.app.R
import com.peltelix.app.cloud.Cloud

/**
 * Translates English UI text into the device language reported by Cloud.lang().
 * Keyed templates ("bonus.short", "total", ...) and literal English phrases are
 * looked up per language, falling back to the English template or the text itself.
 */
object L {
    /**
     * Matches a whole label made only of digits, plus signs and hyphens, followed by " Player" or
     * " Players", and captures the count part. "1-2 Players" matches with group "1-2", and "1
     * Player" matches with "1". "2 or 4 Players" does not match, because spaces and letters are
     * not allowed in the group, so that label has to come from the tables instead.
     */
    private val PLAYERS = Regex("""^([0-9+\-]+) Players?$""")

    // View tag holding a TextView's original English text
    private val TAG = R.id.l_orig
    /**
     * Holds the English source for keyed templates only and none of the literal phrases, so in
     * English a literal phrase comes back from t() unchanged through the last fallback.
     * Placeholders are numbered from zero and matched as exact text, so a template may repeat or
     * reorder them. Every other table must use these same key names for a translated template to
     * be found.
     */
    private val EN = mapOf(
        // keyed templates; {n} is replaced by the n-th argument of t()
        "bonus.short" to "{0} spent = +{1} min",
        "bonus.long" to "{0} spent in one order = +{1} min game time",
        "bonus.super" to "\u26a1 items add +{0} min game time",
        "bonus.with" to "\ud83c\udf81 +{0} min game time with this order",
        "bonus.unlock" to "\ud83c\udf81 Add {0} more to unlock +{1} min game time",
        "bonus.withMore" to "\ud83c\udf81 +{0} min game time with this order \u00b7 add {1} more for +{2}",
        "items" to "{0} items",
        "item" to "1 item",
        "total" to "Total: {0}",
        "tapPay" to "\uD83D\uDCB3 Tap your card to pay {0}",
        "addFor" to "Add for {0}",
        "tryOffer" to "Try {0} now. +{1} min play, just for this.",
        "added" to "\n\ud83c\udf81 +{0} min game time added!",
        "returning" to "Returning to menu in {0}",
        "backIn" to "Back to your game in {0}",
        "timeLeft" to "{0} left",
        "remaining" to "Remaining: {0}",
        "superPlay" to "\u26a1 +{0} MIN PLAY TIME",
        "minShort" to "{0} MIN",
        "tierLabel" to "{0} \u2014 {1} min",
        "spendLine" to "\ud83c\udf81  Spend {0} in one order = +{1} min game time",
        "noTime" to "Order sent to the kitchen. Spend {0} or more in one order to earn +{1} min of play.",
        "without" to "no {0}",
        "with" to "add {0}",
    )

    /**
     * Maps an English phrase to a template key before lookup. Because it is empty, t() always uses
     * its input text itself as the key. A keyed template is therefore reached only by passing the
     * key name, such as "total", and a literal phrase only by passing its exact English text.
     */
    private val KEYS: Map<String, String> = emptyMap()

    /**
     * German table mixing template keys and literal English phrases as keys. A key must match the
     * English text character for character, including escaped symbols, double spaces and embedded
     * line breaks, or t() falls back to English. A translated template may use the placeholders of
     * its English counterpart in a different order.
     */
    private val DE = mapOf(
        "Set an exit PIN for this table at app.oakmenu.com" to "Lege auf app.grubplay.example eine Exit-PIN f\u00fcr diesen Tisch fest",
        "Too many wrong PINs. Try again in a minute." to "Zu viele falsche PINs. Versuch es in einer Minute erneut.",
        "Pay to play" to "Zum Spielen bezahlen",
        "Staff PIN" to "Personal-PIN",
        "Wrong PIN" to "Falsche PIN",
        "Staff" to "Personal",
        "Exit OakMenu" to "GrubPlay beenden",
        "Table settings" to "Tisch-Einstellungen",
        "Cancel" to "Abbrechen",
        "OK" to "OK",
        "bonus.short" to "{0} ausgegeben = +{1} Min",
        "bonus.long" to "{0} in einer Bestellung = +{1} Min Spielzeit",
        "bonus.super" to "\u26a1 Artikel geben +{0} Min Spielzeit",
        "bonus.with" to "\ud83c\udf81 +{0} Min Spielzeit mit dieser Bestellung",
        "bonus.unlock" to "\ud83c\udf81 Noch {0} f\u00fcr +{1} Min Spielzeit",
        "bonus.withMore" to "\ud83c\udf81 +{0} Min Spielzeit mit dieser Bestellung \u00b7 noch {1} f\u00fcr +{2}",
        "items" to "{0} Artikel",
        "item" to "1 Artikel",
        "total" to "Summe: {0}",
        "tapPay" to "\uD83D\uDCB3 Karte zum Bezahlen von {0} hinhalten",
        "addFor" to "F\u00fcr {0} hinzuf\u00fcgen",
        "tryOffer" to "Probier jetzt {0}. +{1} Min Spielzeit nur daf\u00fcr.",
        "added" to "\n\ud83c\udf81 +{0} Min Spielzeit hinzugef\u00fcgt!",
        "returning" to "Zur\u00fcck zum Men\u00fc in {0}",
        "backIn" to "Zur\u00fcck ins Spiel in {0}",
        "timeLeft" to "noch {0}",
        "Paused" to "Pausiert",
        "Clock stopped" to "Uhr angehalten",
        "Back to game" to "Zur\u00fcck zum Spiel",
        "Restart" to "Neu starten",
        "Exit game" to "Spiel beenden",
        "+ Add time" to "+ Zeit dazu",
        "remaining" to "\u00dcbrig: {0}",
        "superPlay" to "\u26a1 +{0} MIN SPIELZEIT",
        "minShort" to "{0} MIN",
        "tierLabel" to "{0} \u2014 {1} Min.",
        "spendLine" to "\ud83c\udf81  {0} in einer Bestellung = +{1} Min Spielzeit",
        "noTime" to "Bestellung ist in der K\u00fcche. Ab {0} in einer Bestellung gibt es +{1} Min Spielzeit.",
        "without" to "ohne {0}",
        "with" to "mit {0}",
        "\u2715 CLOSE" to "\u2715 SCHLIESSEN",
        "PLACE ORDER" to "BESTELLEN",
        "No menu items available yet." to "Noch keine Speisekarte.",
        "Pay for your order" to "Bestellung bezahlen",
        "Your Basket" to "Dein Warenkorb",
        "CANCEL" to "ABBRECHEN",
        "\u21ba Restart" to "\u21ba Neu starten",
        "Restart this game?" to "Dieses Spiel neu starten?",
        "Everyone goes back to the seats to start again." to "Alle gehen zur\u00fcck zu den Pl\u00e4tzen und starten neu.",
        "NO" to "NEIN",
        "YES, RESTART" to "JA, NEU STARTEN",
        "CONFIRM & PAY" to "BEST\u00c4TIGEN & BEZAHLEN",
        "UPDATE" to "\u00c4NDERN",
        "\uD83D\uDCB3 Tap your card to pay\u2026" to "\uD83D\uDCB3 Karte zum Bezahlen hinhalten\u2026",
        "Sending order to the kitchen\u2026" to "Bestellung geht an die K\u00fcche\u2026",
        "\u2713 Order sent! Thank you." to "\u2713 Bestellung gesendet! Danke.",
        "\u2717 Payment declined. Please try again." to "\u2717 Zahlung abgelehnt. Bitte erneut versuchen.",
        "SOLD\nOUT" to "AUS-\nVERKAUFT",
        "\uD83C\uDFC6  ACHIEVEMENT UNLOCKED\nFirst order from the table" to "\uD83C\uDFC6  ERFOLG FREIGESCHALTET\nErste Bestellung vom Tisch",
        "OUT OF PLAY TIME" to "KEINE SPIELZEIT MEHR",
        "Order food to earn play time, or pay to play" to "Bestell etwas f\u00fcr Spielzeit oder bezahl f\u00fcrs Spielen",
        "Order food to earn play time" to "Bestell etwas und verdien Spielzeit",
        "Pick something from the menu, then place your order" to "W\u00e4hl etwas aus der Karte und bestell",
        "OR PAY TO PLAY" to "ODER F\u00dcRS SPIELEN BEZAHLEN",
        "PAY TO PLAY" to "F\u00dcRS SPIELEN BEZAHLEN",
        "NOT NOW" to "NICHT JETZT",
        "\uD83D\uDCB3 Processing\u2026" to "\uD83D\uDCB3 Wird bearbeitet\u2026",
        "Want more play time?" to "Mehr Spielzeit?",
        "TIME'S UP" to "ZEIT ABGELAUFEN",
        "TAP FOR MORE TIME" to "TIPPEN F\u00dcR MEHR ZEIT",
        "ADD MORE TIME" to "MEHR ZEIT",
        "Your game is paused. Order food or pay to keep playing." to "Dein Spiel ist pausiert. Bestell etwas oder bezahl, um weiterzuspielen.",
        "Your game is paused. Order food to earn more play time." to "Dein Spiel ist pausiert. Bestell etwas f\u00fcr mehr Spielzeit.",
        "\u25B6  BACK TO GAME" to "\u25B6  ZUR\u00dcCK ZUM SPIEL",
        "Order food to earn more play time, or pay to keep playing" to "Bestell etwas f\u00fcr mehr Spielzeit oder bezahl zum Weiterspielen",
        "Order food to earn more play time" to "Bestell etwas f\u00fcr mehr Spielzeit",
        "Send your order" to "Bestellung senden",
        "SEND ORDER" to "BESTELLUNG SENDEN",
        "\u26A0 The order didn't reach the kitchen. Please tell our staff." to "\u26A0 Die Bestellung ist nicht in der K\u00fcche angekommen. Bitte sag dem Personal Bescheid.",
        "\uD83D\uDCB3  Card payment" to "\uD83D\uDCB3  Kartenzahlung",
        "\u2190  LEAVE GAME" to "\u2190  SPIEL VERLASSEN",
        "Food menu unavailable right now" to "Speisekarte gerade nicht verf\u00fcgbar",
        "\u2713 Time added \u2014 resuming game..." to "\u2713 Zeit hinzugef\u00fcgt \u2014 es geht weiter\u2026",
        "\u2713 Credit added!" to "\u2713 Zeit hinzugef\u00fcgt!",
        "ADD TO ORDER" to "HINZUF\u00dcGEN",
        "Make it your way" to "Nach deinem Geschmack",
        "PICK" to "W\u00c4HLEN",
        "TAKE OUT" to "OHNE",
        "ADD" to "EXTRA",
        "\u270E Modify" to "\u270E \u00c4ndern",
        "\u23F8 Pause / Exit" to "\u23F8 Pause / Ende",
        "\u23F8 Paused" to "\u23F8 Pausiert",
        "NO THANKS" to "NEIN DANKE",
        "No thanks" to "Nein danke",
        "TAP ANYWHERE TO START" to "ZUM STARTEN TIPPEN",
        "No credit remaining" to "Keine Spielzeit \u00fcbrig",
        "\u2753 How it works" to "\u2753 So geht's",
        "Kids" to "Kinder",
        "Board games" to "Brettspiele",
        "Party" to "Party",
        "Cards & luck" to "Karten & Gl\u00fcck",
        "Popular" to "Beliebt",
        "Are you 18 or over?" to "Bist du 18 oder \u00e4lter?",
        "Staff may ask to see your ID." to "Unser Personal kann nach deinem Ausweis fragen.",
        "Yes, I'm 18+" to "Ja, ich bin 18+",
        "This game is for adults." to "Dieses Spiel ist f\u00fcr Erwachsene.",
        "Updating OakMenu\u2026" to "GrubPlay wird aktualisiert\u2026",
        "The app will restart in a moment. Please wait." to "Die App startet gleich neu. Bitte warten.",
        "Hides 18+ games, roulette and cup pong" to "Blendet 18+-Spiele, Roulette und Cup Pong aus",
        "Hides 18+ games, roulette and cup pong." to "Blendet 18+-Spiele, Roulette und Cup Pong aus.",
        "18+ games, roulette and cup pong hidden" to "18+-Spiele, Roulette und Cup Pong ausgeblendet",
        "No" to "Nein",
        "\uD83C\uDF19 Screen off" to "\uD83C\uDF19 Bildschirm aus",
        "\u2600 Screen on" to "\u2600 Bildschirm an",
        "Food & Drink" to "Essen & Trinken",
        "\uD83C\uDF54 FOOD & DRINK" to "\uD83C\uDF54 ESSEN & TRINKEN",
        "Order food, earn play time  \u2022  Tap a game to play" to "Bestellen, Spielzeit verdienen  \u2022  Spiel antippen",
        "No games installed yet." to "Noch keine Spiele.",
        "\u25B6  START PLAYING" to "\u25B6  LOSSPIELEN",
        "Order food or pay to unlock all games" to "Bestellen oder bezahlen, um alle Spiele freizuschalten",
        "\uD83D\uDED2 YOUR ORDER" to "\uD83D\uDED2 DEINE BESTELLUNG",
        "CLEAR" to "LEEREN",
        "\u2190  NOT NOW" to "\u2190  NICHT JETZT",
        "1 Player" to "1 Spieler",
        "2 Players" to "2 Spieler",
        "1-2 Players" to "1-2 Spieler",
        "2-4 Players" to "2-4 Spieler",
        "2 or 4 Players" to "2 oder 4 Spieler",
        "\uD83C\uDF54 Order food, earn play time" to "\uD83C\uDF54 Bestellen, Spielzeit verdienen",
        "SPONSORED" to "ANZEIGE",
        "Tap to continue" to "Tippen zum Weitermachen",
        "Insert credit" to "Spielzeit kaufen",
        "Order food. Play games. Have fun." to "Bestellen. Spielen. Spa\u00df haben.",
        "Play games. Have fun." to "Spielen. Spa\u00df haben.",
        "Tap a game to play" to "Spiel antippen",
        "Almost ready!" to "Fast fertig!",
        "Staff: tap the restaurant name 5 times for Tablet settings, where you can lock this tablet and more." to "Personal: Tippe 5-mal auf den Restaurantnamen f\u00fcr die Tablet-Einstellungen, z. B. um dieses Tablet zu sperren.",
        "Staff: tap the restaurant name 5 times for Table settings, where you can lock this table and more." to "Personal: Tippe 5-mal auf den Restaurantnamen f\u00fcr die Tisch-Einstellungen, z. B. um diesen Tisch zu sperren.",
        "Add your menu or turn on games at app.oakmenu.com. They'll show up here straight away." to "F\u00fcge auf app.grubplay.example deine Speisekarte hinzu oder schalte Spiele ein. Sie erscheinen sofort hier.",
        "ORDER SENT" to "BESTELLUNG GESENDET",
        "WE'RE BACK" to "WIR SIND ZUR\u00dcCK",
        "Sorry about that, the screen was updating for a moment." to "Entschuldigung, der Bildschirm wurde kurz aktualisiert.",
        "Any play time left is still here." to "Deine restliche Spielzeit ist noch da.",
        "Your order is on its way to the kitchen" to "Deine Bestellung ist auf dem Weg in die K\u00fcche",
        "It will reach the kitchen as soon as the table is back online" to "Sie geht an die K\u00fcche, sobald der Tisch wieder online ist",
        "+{0} min game time added" to "+{0} Min Spielzeit hinzugef\u00fcgt",
        "ORDER AT THE COUNTER" to "AN DER THEKE BESTELLEN",
        "Pay to unlock all games" to "Bezahl, um alle Spiele freizuschalten",
        "Order food to unlock all games" to "Bestell etwas, um alle Spiele freizuschalten",
        "Ask our staff for play time" to "Frag unser Personal nach Spielzeit",
        "Your game is paused. Pay to keep playing." to "Dein Spiel ist pausiert. Bezahl, um weiterzuspielen.",
        "Your game is paused." to "Dein Spiel ist pausiert.",
        "Pay to keep playing" to "Bezahl, um weiterzuspielen",
        "Ask our staff for more play time" to "Frag unser Personal nach mehr Spielzeit",
        "Order food, earn play time" to "Bestellen, Spielzeit verdienen",
        "Games on your table. Tap to play" to "Spiele direkt am Tisch. Zum Spielen tippen",
        "\u26A0 Payment taken, but the order didn't reach the kitchen. Please tell our staff." to "\u26A0 Bezahlt, aber die Bestellung kam nicht in der K\u00fcche an. Bitte sag dem Personal Bescheid.",
        "\u2713 Order sent! It will reach the kitchen as soon as the table is back online." to "\u2713 Bestellung gespeichert. Sie geht an die K\u00fcche, sobald der Tisch wieder online ist.",
    )

    /**
     * Chinese table, with the same mix of template keys and literal phrases. Its key set is also
     * what tree() tests every TextView against, whatever the current language. A phrase missing
     * here is left alone by tree() even in German. A phrase present here but missing from DE stays
     * English in German, because t() falls back to the English text.
     */
    private val ZH = mapOf(
        "Set an exit PIN for this table at app.oakmenu.com" to "请在 app.grubplay.example 为这张桌子设置退出 PIN",
        "Too many wrong PINs. Try again in a minute." to "PIN 错误次数过多，请一分钟后再试。",
        "Pay to play" to "付费游戏",
        "Staff PIN" to "员工 PIN",
        "Wrong PIN" to "PIN 错误",
        "Staff" to "员工",
        "Exit OakMenu" to "退出 GrubPlay",
        "Table settings" to "桌子设置",
        "Cancel" to "取消",
        "OK" to "确定",
        "bonus.short" to "消费{0} = +{1}分钟",
        "bonus.long" to "单笔消费{0} = 游戏时间+{1}分钟",
        "bonus.super" to "⚡ 商品可加 +{0} 分钟游戏时间",
        "bonus.with" to "🎁 本单可得 +{0} 分钟游戏时间",
        "bonus.unlock" to "🎁 再加{0}即可解锁 +{1} 分钟游戏时间",
        "bonus.withMore" to "🎁 本单可得 +{0} 分钟游戏时间 · 再加{1}可再得 +{2}",
        "items" to "{0} 件",
        "item" to "1 件",
        "total" to "合计：{0}",
        "tapPay" to "💳 请刷卡支付 {0}",
        "addFor" to "加购 {0}",
        "tryOffer" to "现在来一份{0}，专享 +{1} 分钟游戏时间。",
        "added" to "\n🎁 已增加 +{0} 分钟游戏时间！",
        "returning" to "{0} 后返回菜单",
        "backIn" to "{0} 后回到游戏",
        "timeLeft" to "剩余 {0}",
        "Paused" to "已暂停",
        "Clock stopped" to "计时已停止",
        "Back to game" to "回到游戏",
        "Restart" to "重新开始",
        "Exit game" to "退出游戏",
        "+ Add time" to "+ 加时",
        "remaining" to "剩余：{0}",
        "superPlay" to "⚡ +{0} 分钟游戏时间",
        "minShort" to "{0} 分钟",
        "tierLabel" to "{0} — {1} 分钟",
        "spendLine" to "🎁  单笔消费{0} = 游戏时间+{1}分钟",
        "noTime" to "订单已发送到厨房。单笔消费{0}或以上可获得 +{1} 分钟游戏时间。",
        "without" to "不要{0}",
        "with" to "加{0}",
        "✕ CLOSE" to "✕ 关闭",
        "PLACE ORDER" to "下单",
        "No menu items available yet." to "暂无菜单。",
        "Pay for your order" to "支付订单",
        "Your Basket" to "购物车",
        "CANCEL" to "取消",
        "↺ Restart" to "↺ 重新开始",
        "Restart this game?" to "重新开始这局游戏？",
        "Everyone goes back to the seats to start again." to "所有人回到座位，重新开始。",
        "NO" to "不",
        "YES, RESTART" to "是的，重新开始",
        "CONFIRM & PAY" to "确认并支付",
        "UPDATE" to "更新",
        "💳 Tap your card to pay…" to "💳 请刷卡支付…",
        "Sending order to the kitchen…" to "正在发送订单到厨房…",
        "✓ Order sent! Thank you." to "✓ 订单已发送！谢谢。",
        "✗ Payment declined. Please try again." to "✗ 支付被拒绝，请重试。",
        "SOLD\nOUT" to "售\n罄",
        "🏆  ACHIEVEMENT UNLOCKED\nFirst order from the table" to "🏆  成就解锁\n本桌第一单",
        "OUT OF PLAY TIME" to "游戏时间已用完",
        "Order food to earn play time, or pay to play" to "点餐赚取游戏时间，或付费游玩",
        "Order food to earn play time" to "点餐赚取游戏时间",
        "Pick something from the menu, then place your order" to "请从菜单中选择，然后下单",
        "OR PAY TO PLAY" to "或付费游玩",
        "PAY TO PLAY" to "付费游玩",
        "NOT NOW" to "暂不",
        "💳 Processing…" to "💳 处理中…",
        "Want more play time?" to "想要更多游戏时间？",
        "TIME'S UP" to "时间到",
        "TAP FOR MORE TIME" to "点击加时",
        "ADD MORE TIME" to "增加游戏时间",
        "Your game is paused. Order food or pay to keep playing." to "游戏已暂停。点餐或付费即可继续。",
        "Your game is paused. Order food to earn more play time." to "游戏已暂停。点餐即可赚取更多游戏时间。",
        "▶  BACK TO GAME" to "▶  返回游戏",
        "Order food to earn more play time, or pay to keep playing" to "点餐赚取更多游戏时间，或付费继续游玩",
        "Order food to earn more play time" to "点餐赚取更多游戏时间",
        "Send your order" to "发送订单",
        "SEND ORDER" to "发送订单",
        "⚠ The order didn't reach the kitchen. Please tell our staff." to "⚠ 订单未送达厨房，请告知工作人员。",
        "💳  Card payment" to "💳  刷卡支付",
        "←  LEAVE GAME" to "←  离开游戏",
        "Food menu unavailable right now" to "菜单暂不可用",
        "✓ Time added — resuming game..." to "✓ 已加时 — 继续游戏…",
        "✓ Credit added!" to "✓ 已加时！",
        "ADD TO ORDER" to "加入订单",
        "Make it your way" to "按你的口味",
        "PICK" to "选择",
        "TAKE OUT" to "去掉",
        "ADD" to "加料",
        "✎ Modify" to "✎ 修改",
        "⏸ Pause / Exit" to "⏸ 暂停 / 退出",
        "⏸ Paused" to "⏸ 已暂停",
        "NO THANKS" to "不用了",
        "No thanks" to "不用了",
        "TAP ANYWHERE TO START" to "点击任意位置开始",
        "No credit remaining" to "没有剩余时间",
        "❓ How it works" to "❓ 玩法说明",
        "Kids" to "儿童",
        "Board games" to "棋盘游戏",
        "Party" to "派对",
        "Cards & luck" to "卡牌与运气",
        "Popular" to "热门",
        "Are you 18 or over?" to "你已年满18岁吗？",
        "Staff may ask to see your ID." to "工作人员可能会要求查看你的证件。",
        "Yes, I'm 18+" to "是，我已满18岁",
        "This game is for adults." to "此游戏仅限成年人。",
        "Updating OakMenu…" to "GrubPlay 正在更新…",
        "The app will restart in a moment. Please wait." to "应用即将重新启动，请稍候。",
        "Hides 18+ games, roulette and cup pong" to "隐藏18+游戏、轮盘和杯中乒乓",
        "Hides 18+ games, roulette and cup pong." to "隐藏18+游戏、轮盘和杯中乒乓。",
        "18+ games, roulette and cup pong hidden" to "已隐藏18+游戏、轮盘和杯中乒乓",
        "No" to "否",
        "🌙 Screen off" to "🌙 关闭屏幕",
        "☀ Screen on" to "☀ 打开屏幕",
        "Food & Drink" to "餐饮",
        "🍔 FOOD & DRINK" to "🍔 餐饮",
        "Order food, earn play time  •  Tap a game to play" to "点餐赚取游戏时间  •  点击游戏开始",
        "No games installed yet." to "暂无游戏。",
        "▶  START PLAYING" to "▶  开始游戏",
        "Order food or pay to unlock all games" to "点餐或付费解锁所有游戏",
        "🛒 YOUR ORDER" to "🛒 你的订单",
        "CLEAR" to "清空",
        "←  NOT NOW" to "←  暂不",
        "1 Player" to "1 人",
        "2 Players" to "2 人",
        "1-2 Players" to "1-2 人",
        "2-4 Players" to "2-4 人",
        "2 or 4 Players" to "2 或 4 人",
        "🍔 Order food, earn play time" to "🍔 点餐赚取游戏时间",
        "SPONSORED" to "赞助",
        "Tap to continue" to "点击继续",
        "Insert credit" to "请充值",
        "Order food. Play games. Have fun." to "点餐。玩游戏。尽情享受。",
        "Play games. Have fun." to "玩游戏。尽情享受。",
        "Tap a game to play" to "点击游戏开始",
        "Almost ready!" to "快好了！",
        "Staff: tap the restaurant name 5 times for Tablet settings, where you can lock this tablet and more." to "员工：连续点击餐厅名称 5 次可打开平板设置，可在其中锁定本平板等。",
        "Staff: tap the restaurant name 5 times for Table settings, where you can lock this table and more." to "员工：连续点击餐厅名称 5 次可打开餐桌设置，可在其中锁定本餐桌等。",
        "Add your menu or turn on games at app.oakmenu.com. They'll show up here straight away." to "请在 app.grubplay.example 添加菜单或开启游戏，它们会立即显示在这里。",
        "ORDER SENT" to "订单已发送",
        "WE'RE BACK" to "我们回来了",
        "Sorry about that, the screen was updating for a moment." to "抱歉，屏幕刚才在更新。",
        "Any play time left is still here." to "剩余的游戏时间都还在。",
        "Your order is on its way to the kitchen" to "您的订单已送往厨房",
        "It will reach the kitchen as soon as the table is back online" to "网络恢复后订单会立即送到厨房",
        "+{0} min game time added" to "已增加 +{0} 分钟游戏时间",
        "ORDER AT THE COUNTER" to "请到柜台点餐",
        "Pay to unlock all games" to "付费解锁所有游戏",
        "Order food to unlock all games" to "点餐解锁所有游戏",
        "Ask our staff for play time" to "请向员工索取游戏时间",
        "Your game is paused. Pay to keep playing." to "游戏已暂停。付费即可继续。",
        "Your game is paused." to "游戏已暂停。",
        "Pay to keep playing" to "付费继续游玩",
        "Ask our staff for more play time" to "请向服务员申请更多游戏时间",
        "Order food, earn play time" to "点餐赚取游戏时间",
        "Games on your table. Tap to play" to "桌上就有游戏，点击开始",
        "⚠ Payment taken, but the order didn't reach the kitchen. Please tell our staff." to "⚠ 已付款，但订单未送达厨房。请告知服务员。",
        "✓ Order sent! It will reach the kitchen as soon as the table is back online." to "✓ 订单已保存，网络恢复后将发送到厨房。",
    )

    /**
     * Maps a language code returned by lang() to its table. A code not listed, such as "fr", gives
     * null here, so t() falls through to the English template or the input text. tree() reads the
     * "zh" entry with a non-null assertion, so without that entry any tree() call that reaches a
     * TextView with non-empty text throws.
     */
    private val translationsByLang = mapOf(
        "zh" to ZH,
        "de" to DE,
    )

    /**
     * Any Throwable from Cloud.lang() is caught and treated as English, so a failing language
     * source never stops text from being produced. Otherwise the returned code is used exactly as
     * given, with no case folding or region stripping. Only the exact strings "zh" and "de" select
     * a table.
     */
    fun lang(): String = try { Cloud.lang() } catch (t: Throwable) { "en" }

    /**
     * Returns en translated, with {0}, {1} and so on replaced by args in order. Callers pass
     * either a template key with its arguments or a literal English phrase with none. A
     * placeholder with no matching argument stays in the result as written, and extra arguments
     * are ignored.
     */
    fun t(en: String, vararg args: Any): String {
        // Player-count labels are handled before any table, so for a label that matches, such as
        // "1-2 Players", the DE and ZH entries are never consulted. Any args passed with such a
        // label are ignored on this path.
        val playersMatch = PLAYERS.find(en)
        // Only the captured count is kept and the noun is replaced: in "de", "2-4 Players" becomes
        // "2-4 Spieler". In "en" or any unlisted language, the label is returned exactly as
        // passed, singular or plural.
        if (playersMatch != null) return when (lang()) {
            "zh" -> "${playersMatch.groupValues[1]} 人"
            "de" -> "${playersMatch.groupValues[1]} Spieler"
            else -> en
        }
        val key = KEYS[en] ?: en
        // The language is read once here and used both for the English check and for choosing the
        // table, so one call cannot mix two languages even if the source changes in between.
        val lang = lang()
        // Fallback order is the current table, then the English template, then the input text
        // itself. Example: t("total", "12.50") gives "Summe: 12.50" in "de", and "Total: 12.50" in
        // "en" and also in "fr". t("PLACE ORDER") in "en" returns "PLACE ORDER" unchanged, because
        // EN has no such key.
        var s = if (lang == "en") (EN[key] ?: en)
                else (translationsByLang[lang]?.get(key) ?: EN[key] ?: en)
        // Each argument is turned into text with toString() and replaced as plain text in
        // ascending index order. An argument whose text contains "{1}" would therefore be replaced
        // again by the next argument. Example: "bonus.withMore" in English with args 15, "5.00"
        // and 30 gives text ending "add 5.00 more for +30", with 15 placed after the first plus
        // sign.
        for (i in args.indices) s = s.replace("{$i}", args[i].toString())
        return s
    }

    /**
     * Recursively translates every TextView under root, including root itself when it is one.
     * Buttons and other TextView subclasses are covered as well. Because it reads and sets view
     * text and tags, it must run on the thread that owns the views. Calling it again, for example
     * after the language changes, translates from each view's stored English and not from its
     * current text.
     */
    fun tree(root: View) {
        if (root is TextView){
            // The first visit stores the view's current text under TAG, and every later visit
            // reads that tag back. A view already showing "Summe: ..." therefore still looks up
            // its English source. If other code later changes the view's text, the old tag stays,
            // so the next pass shows the translation of the first text seen. A null text yields an
            // empty string and stores no tag.
            val en = (root.getTag(TAG) as? String)
                ?: root.text?.toString()?.also{ root.setTag(TAG,it) } ?: ""
            // Only texts that are ZH keys or that match PLAYERS are rewritten. Anything else, such
            // as item names from menu data, is left untouched. Because the empty check comes
            // first, the "zh" table is not even read for views without text.
            if (en.isNotEmpty() && (en in translationsByLang["zh"]!! || PLAYERS.matches(en))){
                // No arguments are passed, so only literal phrases and player labels are meant to
                // come through here. In "en", a literal phrase resolves to itself, so a pass after
                // switching back from Chinese or German puts the stored English back on screen.
                root.text = t(en)
            }
        }
        // Children are visited depth first in index order, and recursion depth follows the depth
        // of the hierarchy. A TextView is never a ViewGroup, so each view goes through at most one
        // of the two branches.
        if (root is ViewGroup) for (i in 0 until root.childCount) tree(root.getChildAt(i))
    }
}
