/*
 * Gives every screen one shared set of symbol objects, each holding a lambda that returns an icon
 * from Compose's filled Material set. Nothing is built until Icon first reads a symbol's vector.
 * Lower-case names are mostly aliases of the capitalised fields, so both spellings reach one
 * object and build its vector once. A few lower-case names have no capitalised twin and hold their
 * own symbol. The nested AutoMirrored object repeats the same scheme for the direction-aware
 * icons.
 */
package com.bririria.amethyst.commons.icons.symbols

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.*
import androidx.compose.material.icons.filled.*

/**
 * The symbols the screens name, each drawn with the filled Material icon of the same name. The
 * screens spell some names in two casings (`Close` and `close`); the lower-case one is the same
 * symbol. Where the icon set has no icon of that name, the closest one stands in
 * (`Manufacturing` is drawn as `PrecisionManufacturing`).
 */
object MaterialSymbols {
    // @JvmField exposes each symbol as a static field for Java callers instead of a getter. The
    // lambdas only reference the icons, so loading this object builds no vectors.
    @JvmField val AccountBalanceWallet = MaterialSymbol { Icons.Filled.AccountBalanceWallet }
    @JvmField val Add = MaterialSymbol { Icons.Filled.Add }
    @JvmField val AddPhotoAlternate = MaterialSymbol { Icons.Filled.AddPhotoAlternate }
    @JvmField val AddReaction = MaterialSymbol { Icons.Filled.AddReaction }
    @JvmField val AttachFile = MaterialSymbol { Icons.Filled.AttachFile }
    @JvmField val AttachMoney = MaterialSymbol { Icons.Filled.AttachMoney }
    @JvmField val AutoAwesome = MaterialSymbol { Icons.Filled.AutoAwesome }
    @JvmField val Bolt = MaterialSymbol { Icons.Filled.Bolt }
    @JvmField val Brush = MaterialSymbol { Icons.Filled.Brush }
    @JvmField val CameraAlt = MaterialSymbol { Icons.Filled.CameraAlt }
    @JvmField val Cancel = MaterialSymbol { Icons.Filled.Cancel }
    @JvmField val Chat = MaterialSymbol { Icons.Filled.Chat }
    @JvmField val Check = MaterialSymbol { Icons.Filled.Check }
    @JvmField val CheckCircle = MaterialSymbol { Icons.Filled.CheckCircle }
    @JvmField val ChevronRight = MaterialSymbol { Icons.Filled.ChevronRight }
    @JvmField val Close = MaterialSymbol { Icons.Filled.Close }
    @JvmField val Code = MaterialSymbol { Icons.Filled.Code }
    @JvmField val ContentCopy = MaterialSymbol { Icons.Filled.ContentCopy }
    @JvmField val ContentPaste = MaterialSymbol { Icons.Filled.ContentPaste }
    @JvmField val Delete = MaterialSymbol { Icons.Filled.Delete }
    @JvmField val DirectionsRun = MaterialSymbol { Icons.Filled.DirectionsRun }
    @JvmField val Dns = MaterialSymbol { Icons.Filled.Dns }
    @JvmField val Download = MaterialSymbol { Icons.Filled.Download }
    @JvmField val DownloadForOffline = MaterialSymbol { Icons.Filled.DownloadForOffline }
    @JvmField val Edit = MaterialSymbol { Icons.Filled.Edit }
    @JvmField val EditNote = MaterialSymbol { Icons.Filled.EditNote }
    @JvmField val EmojiEmotions = MaterialSymbol { Icons.Filled.EmojiEmotions }
    @JvmField val ErrorOutline = MaterialSymbol { Icons.Filled.ErrorOutline }
    @JvmField val EventAvailable = MaterialSymbol { Icons.Filled.EventAvailable }
    @JvmField val ExpandLess = MaterialSymbol { Icons.Filled.ExpandLess }
    @JvmField val ExpandMore = MaterialSymbol { Icons.Filled.ExpandMore }
    @JvmField val Extension = MaterialSymbol { Icons.Filled.Extension }
    @JvmField val Favorite = MaterialSymbol { Icons.Filled.Favorite }
    @JvmField val Folder = MaterialSymbol { Icons.Filled.Folder }
    @JvmField val Forum = MaterialSymbol { Icons.Filled.Forum }
    @JvmField val Fullscreen = MaterialSymbol { Icons.Filled.Fullscreen }
    @JvmField val Headphones = MaterialSymbol { Icons.Filled.Headphones }
    @JvmField val History = MaterialSymbol { Icons.Filled.History }
    @JvmField val Info = MaterialSymbol { Icons.Filled.Info }
    @JvmField val Key = MaterialSymbol { Icons.Filled.Key }
    @JvmField val Link = MaterialSymbol { Icons.Filled.Link }
    @JvmField val LocalFireDepartment = MaterialSymbol { Icons.Filled.LocalFireDepartment }
    @JvmField val LocalShipping = MaterialSymbol { Icons.Filled.LocalShipping }
    @JvmField val LocationOn = MaterialSymbol { Icons.Filled.LocationOn }
    @JvmField val Language = MaterialSymbol { Icons.Filled.Language }
    @JvmField val Lock = MaterialSymbol { Icons.Filled.Lock }
    @JvmField val LockOpen = MaterialSymbol { Icons.Filled.LockOpen }
    // The field keeps the screens' name Manufacturing, while the lambda reads
    // PrecisionManufacturing, so searching the icon set for Manufacturing will not find what is
    // drawn.
    @JvmField val Manufacturing = MaterialSymbol { Icons.Filled.PrecisionManufacturing }
    @JvmField val MenuBook = MaterialSymbol { Icons.Filled.MenuBook }
    @JvmField val MoreVert = MaterialSymbol { Icons.Filled.MoreVert }
    @JvmField val MoveToInbox = MaterialSymbol { Icons.Filled.MoveToInbox }
    @JvmField val Movie = MaterialSymbol { Icons.Filled.Movie }
    @JvmField val MyLocation = MaterialSymbol { Icons.Filled.MyLocation }
    @JvmField val Notifications = MaterialSymbol { Icons.Filled.Notifications }
    @JvmField val OpenInBrowser = MaterialSymbol { Icons.Filled.OpenInBrowser }
    @JvmField val Paid = MaterialSymbol { Icons.Filled.Paid }
    @JvmField val People = MaterialSymbol { Icons.Filled.People }
    @JvmField val Person = MaterialSymbol { Icons.Filled.Person }
    @JvmField val PersonAdd = MaterialSymbol { Icons.Filled.PersonAdd }
    @JvmField val PersonRemove = MaterialSymbol { Icons.Filled.PersonRemove }
    @JvmField val PhonelinkLock = MaterialSymbol { Icons.Filled.PhonelinkLock }
    @JvmField val PlayArrow = MaterialSymbol { Icons.Filled.PlayArrow }
    @JvmField val QrCodeScanner = MaterialSymbol { Icons.Filled.QrCodeScanner }
    @JvmField val RadioButtonChecked = MaterialSymbol { Icons.Filled.RadioButtonChecked }
    @JvmField val Refresh = MaterialSymbol { Icons.Filled.Refresh }
    @JvmField val Save = MaterialSymbol { Icons.Filled.Save }
    @JvmField val Schedule = MaterialSymbol { Icons.Filled.Schedule }
    @JvmField val CurrencyBitcoin = MaterialSymbol { Icons.Filled.CurrencyBitcoin }
    @JvmField val Search = MaterialSymbol { Icons.Filled.Search }
    @JvmField val Share = MaterialSymbol { Icons.Filled.Share }
    @JvmField val SportsEsports = MaterialSymbol { Icons.Filled.SportsEsports }
    @JvmField val Source = MaterialSymbol { Icons.Filled.Source }
    @JvmField val Star = MaterialSymbol { Icons.Filled.Star }
    @JvmField val StarBorder = MaterialSymbol { Icons.Filled.StarBorder }
    @JvmField val StarHalf = MaterialSymbol { Icons.Filled.StarHalf }
    @JvmField val Storefront = MaterialSymbol { Icons.Filled.Storefront }
    @JvmField val SwapHoriz = MaterialSymbol { Icons.Filled.SwapHoriz }
    @JvmField val Tag = MaterialSymbol { Icons.Filled.Tag }
    @JvmField val TravelExplore = MaterialSymbol { Icons.Filled.TravelExplore }
    @JvmField val Upload = MaterialSymbol { Icons.Filled.Upload }
    @JvmField val Warning = MaterialSymbol { Icons.Filled.Warning }
    // Each alias copies the existing object rather than making a new MaterialSymbol, so add and
    // Add share one lazy vector. An alias must come after the field it copies, because the fields
    // initialise in declaration order.
    @JvmField val add = Add
    @JvmField val addPhotoAlternate = AddPhotoAlternate
    @JvmField val chevronRight = ChevronRight
    @JvmField val close = Close
    @JvmField val code = Code
    // collectionsBookmark, like groupAdd, mic, northWest, podcasts, pushPin, remove, settings,
    // stop, sync, visibility and visibilityOff, exists only in lower case and owns its symbol.
    @JvmField val collectionsBookmark = MaterialSymbol { Icons.Filled.CollectionsBookmark }
    @JvmField val contentCopy = ContentCopy
    @JvmField val delete = Delete
    @JvmField val download = Download
    @JvmField val edit = Edit
    @JvmField val forum = Forum
    @JvmField val groupAdd = MaterialSymbol { Icons.Filled.GroupAdd }
    @JvmField val locationOn = LocationOn
    @JvmField val lock = Lock
    @JvmField val mic = MaterialSymbol { Icons.Filled.Mic }
    @JvmField val moreVert = MoreVert
    @JvmField val myLocation = MyLocation
    @JvmField val northWest = MaterialSymbol { Icons.Filled.NorthWest }
    @JvmField val podcasts = MaterialSymbol { Icons.Filled.Podcasts }
    @JvmField val pushPin = MaterialSymbol { Icons.Filled.PushPin }
    @JvmField val refresh = Refresh
    @JvmField val remove = MaterialSymbol { Icons.Filled.Remove }
    @JvmField val search = Search
    @JvmField val settings = MaterialSymbol { Icons.Filled.Settings }
    @JvmField val starBorder = StarBorder
    @JvmField val stop = MaterialSymbol { Icons.Filled.Stop }
    @JvmField val storefront = Storefront
    @JvmField val sync = MaterialSymbol { Icons.Filled.Sync }
    @JvmField val tag = Tag
    // visibility and visibilityOff are separate symbols, each building its own vector the first
    // time it is drawn.
    @JvmField val visibility = MaterialSymbol { Icons.Filled.Visibility }
    @JvmField val visibilityOff = MaterialSymbol { Icons.Filled.VisibilityOff }

    /** Symbols that mirror in right-to-left layouts. */
    object AutoMirrored {
        /**
         * As a nested object, these are reached as MaterialSymbols.AutoMirrored and are
         * initialised on their own, not together with the outer fields; the lambdas read
         * Icons.AutoMirrored.Filled.
         */
        @JvmField val ArrowBack = MaterialSymbol { Icons.AutoMirrored.Filled.ArrowBack }
        @JvmField val ArrowForward = MaterialSymbol { Icons.AutoMirrored.Filled.ArrowForward }
        @JvmField val Article = MaterialSymbol { Icons.AutoMirrored.Filled.Article }
        @JvmField val ExitToApp = MaterialSymbol { Icons.AutoMirrored.Filled.ExitToApp }
        @JvmField val KeyboardArrowRight = MaterialSymbol { Icons.AutoMirrored.Filled.KeyboardArrowRight }
        @JvmField val Send = MaterialSymbol { Icons.AutoMirrored.Filled.Send }
        /**
         * The outer alias rule applies here too: arrowBack and ArrowBack are one instance, and
         * each alias follows its target.
         */
        @JvmField val arrowBack = ArrowBack
        @JvmField val arrowForward = ArrowForward
        /**
         * arrowForwardIos, keyboardArrowLeft and list exist only in lower case and hold their own
         * symbols.
         */
        @JvmField val arrowForwardIos = MaterialSymbol { Icons.AutoMirrored.Filled.ArrowForwardIos }
        @JvmField val keyboardArrowLeft = MaterialSymbol { Icons.AutoMirrored.Filled.KeyboardArrowLeft }
        @JvmField val keyboardArrowRight = KeyboardArrowRight
        @JvmField val list = MaterialSymbol { Icons.AutoMirrored.Filled.List }
        @JvmField val send = Send
    }
}
