// Stand-in for the finpro portal server, written from the app's callers (not the real server):
// the seed model, the in-memory state and the ledger and stock sums every answer is computed from.
package portal

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

// Seed records, filled by Gson from seed.json; every "day" is an offset from today until Portal shifts it.
class Opt { var id = ""; var name = ""; var rate = 1.0 }
class Fund { var head = ""; var group = ""; var amount = 0.0 }
class ReportDef { var caption = ""; var url = "" }
class Note { var code = ""; var message = "" }
class Line {
    var product = ""; var qty = 0.0; var rate = 0.0; var discount = 0.0
    fun amount() = qty * rate * (1 - discount / 100)
}
class Company {
    var initialId = ""; var name = ""; var category = ""; var email = ""; var contactPerson = ""; var contactPerson2 = ""
    var phoneNo = ""; var phoneNo2 = ""; var allowNegativeStock = false; var periodDays = 120L; var syncDay = -1L; var logo = ""
    var branches = listOf<Opt>(); var routes = listOf<Opt>(); var agents = listOf<Opt>(); var fund = listOf<Fund>()
}
class Customer {
    var code = ""; var initialId = ""; var name = ""; var route = ""; var branch = ""; var agent = ""
    var email = ""; var phoneNo = ""; var address = ""
}
class Product {
    var code = ""; var initialId = ""; var name = ""; var manufacturer = ""; var rateControl = ""; var scheme = ""; var unit = ""
    var rate = 0.0; var purchaseRate = 0.0; var opening = 0.0; var reorder = 0.0; var allowNegative = false
    var pack = ""; var packageDetails = ""
}
class Txn {
    var initialId = ""; var branch = ""; var party = ""; var type = ""; var no = ""; var day = 0L; var dueDay = 0L
    var amount = 0.0; var remarks = ""; var items = listOf<Line>()
    fun total() = if (items.isEmpty()) amount else items.sumOf { it.amount() }
}
class Adjustment { var initialId = ""; var branch = ""; var product = ""; var no = ""; var day = 0L; var qty = 0.0; var remarks = "" }
class Order {
    var no = ""; var initialId = ""; var day = 0L; var party = ""; var partyCode = ""; var user = ""; var status = "Pending"
    var remarks = ""; var lines = listOf<Line>()
    fun amount() = lines.sumOf { it.amount() }
}
class Payment {
    var no = ""; var initialId = ""; var day = 0L; var party = ""; var user = ""; var amount = 0.0; var chequeNo = ""
    var chequeDay: Long? = null; var bankName = ""; var receiptNo = ""; var remarks = ""; var pdc = false
    var status = "Pending"
}
class User {
    var userName = ""; var password = ""; var fullName = ""; var email = ""; var phoneNo = ""; var address = ""
    var category = ""; var userType = ""; var userTask = ""; var company = ""; var reports = listOf<String>()
    var requests = mutableMapOf<String, String>() // company -> "1" registered, "P" request sent, "A", "R"
    var parties = mapOf<String, String>()         // company -> the end user's own account (customer code) there
    var notifications = mutableListOf<Note>()
}
class Seed {
    var categories = listOf<Opt>(); var reports = mapOf<String, ReportDef>(); var newUserReports = listOf<String>()
    var statuses = listOf<String>(); var ageingSlabs = listOf<Int>(); var stockRateTypes = listOf<Opt>()
    var sellRateTypes = listOf<Opt>(); var currencies = listOf<Opt>(); var manufacturers = listOf<Opt>()
    var companies = listOf<Company>(); var customers = listOf<Customer>(); var products = listOf<Product>()
    var ledger = listOf<Txn>(); var adjustments = listOf<Adjustment>(); var orders = listOf<Order>()
    var payments = listOf<Payment>(); var users = listOf<User>()
}

/** One ledger line seen from the company: [bill] raises the balance (sale or purchase), [settle] lowers it. */
class Entry(
    val party: String, val branch: String, val day: Long, val due: Long, val no: String, val kind: String,
    val bill: Double, val settle: Double, val remarks: String, val items: List<Line>, val pdc: Boolean
)

/** One stock movement: qty is signed (+ in, - out). */
class Move(val product: Product, val branch: String, val day: Long, val qty: Double, val type: String,
           val particulars: String, val remarks: String, val party: String, val rate: Double)

enum class Shape { PLAIN, PROFILE, POLICY, SYNC, OPTIONS, ROWS, NOTES, ROUTES, CUSTOMERS, ITEMS, COMPANIES, ORDERS }

fun today(): Long = LocalDate.now().toEpochDay()
fun show(day: Long): String = LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
fun iso(day: Long): String = LocalDate.ofEpochDay(day).toString()
fun money(v: Double): String = String.format(Locale.US, "%,.2f", v + 0.0)
fun qty(v: Double): String = String.format(Locale.US, "%.3f", v + 0.0).trimEnd('0').trimEnd('.')
fun parseDay(s: String?): Long? =
    try { LocalDate.parse(s!!.trim().replace('/', '-'), DateTimeFormatter.ofPattern("y-M-d")).toEpochDay() } catch (e: Exception) { null }

class Portal(val seed: Seed) {
    val tokens = ConcurrentHashMap<String, String>()
    val users = seed.users.toMutableList()
    val orders = seed.orders.toMutableList()
    val payments = seed.payments.toMutableList()
    private var serial = 900

    init {
        val base = today()
        seed.ledger.forEach { it.day += base; it.dueDay += base }
        seed.adjustments.forEach { it.day += base }
        orders.forEach { it.day += base }
        payments.forEach { p -> p.day += base; p.chequeDay = p.chequeDay?.plus(base) }
    }

    fun user(token: String?): User? = tokens[token ?: ""]?.let { name -> users.find { it.userName == name } }
    fun company(id: String) = seed.companies.find { it.initialId == id }
    fun companiesOf(u: User) = seed.companies.filter {
        when (u.category) { "CU" -> it.initialId == u.company; "AU" -> true; else -> u.requests[it.initialId] == "1" }
    }
    fun canSee(u: User, initial: String) = companiesOf(u).any { it.initialId == initial }
    /** The end user's own account in that company ("-" when none); null for company and portal users, who see all. */
    fun ownParty(u: User, initial: String): String? = if (u.category == "CU" || u.category == "AU") null else u.parties[initial] ?: "-"
    fun customers(initial: String) = seed.customers.filter { it.initialId == initial }
    fun products(initial: String) = seed.products.filter { it.initialId == initial }
    fun product(initial: String, code: String) = seed.products.find { it.initialId == initial && it.code == code }
    fun maker(id: String) = seed.manufacturers.find { it.id == id }?.name ?: id
    fun suppliers(initial: String) = products(initial).map { it.manufacturer }.distinct()
    fun partyName(code: String) = seed.customers.find { it.code == code }?.name ?: maker(code)

    fun notifyAdmins(initial: String, message: String) = users
        .filter { it.category == "CU" && it.userType == "ADMIN" && it.company == initial }
        .forEach { it.notifications += Note().apply { code = "N${++serial}"; this.message = message } }

    /** Customer side: sales, receipts and collections; supplier side: purchases and payments. */
    fun entries(initial: String, supplier: Boolean): List<Entry> {
        val billType = if (supplier) "PURCHASE" else "SALE"
        val settleType = if (supplier) "PAYMENT" else "RECEIPT"
        val booked = seed.ledger.filter { it.initialId == initial && (it.type == billType || it.type == settleType) }.map { t ->
            val isBill = t.type == billType
            Entry(t.party, t.branch, t.day, if (isBill) t.dueDay else t.day, t.no, kind(t.type),
                if (isBill) t.total() else 0.0, if (isBill) 0.0 else t.total(), t.remarks, t.items, false)
        }
        if (supplier) return booked.sortedBy { it.day }
        val collected = payments.filter { it.initialId == initial }.map { p ->
            val day = if (p.pdc) p.chequeDay ?: p.day else p.day
            val cheque = if (p.chequeNo == "") "" else " (cheque ${p.chequeNo} ${p.bankName})".replace(" )", ")")
            Entry(p.party, seed.customers.find { it.code == p.party }?.branch ?: "", day, day, p.no,
                if (p.pdc) "PDC Collection" else "Collection", 0.0, p.amount, (p.remarks + cheque).trim(), emptyList(), p.pdc)
        }
        return (booked + collected).sortedBy { it.day }
    }

    fun kind(type: String) = when (type) {
        "SALE" -> "Sales Invoice"; "RECEIPT" -> "Receipt"; "PURCHASE" -> "Purchase Invoice"; "PAYMENT" -> "Payment"; else -> type
    }

    fun due(initial: String, party: String, upTo: Long = today()) =
        entries(initial, false).filter { it.party == party && !it.pdc && it.day <= upTo }.sumOf { it.bill - it.settle }

    /** Bills still open on [asOn] (settlements applied oldest bill first, post-dated cheques left out) and the credit left over. */
    fun openBills(initial: String, party: String, supplier: Boolean, asOn: Long): Pair<List<Pair<Entry, Double>>, Double> {
        val es = entries(initial, supplier).filter { it.party == party && it.day <= asOn && !it.pdc }
        var credit = es.sumOf { it.settle }
        val open = es.filter { it.bill > 0 }.mapNotNull { e ->
            val used = minOf(credit, e.bill)
            credit -= used
            if (e.bill - used > 0.005) e to e.bill - used else null
        }
        return open to credit
    }

    fun moves(initial: String): List<Move> {
        val booked = seed.ledger.filter { it.initialId == initial }.flatMap { t ->
            t.items.mapNotNull { l ->
                product(initial, l.product)?.let {
                    Move(it, t.branch, t.day, if (t.type == "SALE") -l.qty else l.qty, t.type,
                        "${kind(t.type)} ${t.no} - ${partyName(t.party)}", t.remarks, t.party, l.rate)
                }
            }
        }
        val adjusted = seed.adjustments.filter { it.initialId == initial }.mapNotNull { a ->
            product(initial, a.product)?.let { Move(it, a.branch, a.day, a.qty, "ADJUSTMENT", "Adjustment ${a.no}", a.remarks, "", 0.0) }
        }
        return (booked + adjusted).sortedBy { it.day }
    }

    fun stock(p: Product, upTo: Long = today()) =
        p.opening + moves(p.initialId).filter { it.product === p && it.day <= upTo }.sumOf { it.qty }

    // JSON shapes, key for key as the app's JsonConverter reads them.
    fun obj(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        for ((k, v) in pairs) when (v) {
            is Boolean -> addProperty(k, v); is Number -> addProperty(k, v); is JsonElement -> add(k, v); else -> addProperty(k, v.toString())
        }
    }
    fun arr(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }
    fun plain(error: Boolean, response: String, u: User? = null) = obj("error" to error, "response" to response,
        "category" to (u?.category ?: ""), "userType" to (u?.userType ?: ""), "userTask" to (u?.userTask ?: ""))
    fun option(id: String, caption: String, id2: String = "") = obj("tokenExpired" to false, "id" to id, "id2" to id2, "caption" to caption)
    fun row(cells: List<String>, total: Boolean = false) = obj("tokenExpired" to false, "total" to total).apply {
        for (i in 1..14) addProperty("data$i", cells.getOrElse(i - 1) { "" })
    }
    /** Header row (captions prefixed L| or R|), the rows, then the total row. */
    fun table(header: List<String>, rows: List<List<String>>, total: List<String>) =
        arr(listOf(row(header)) + rows.map { row(it) } + row(total, true))

    fun profileJson(u: User) = obj("tokenExpired" to false, "userName" to u.fullName, "address" to u.address,
        "email" to u.email, "phoneNo" to u.phoneNo)
    fun policyJson(u: User) = obj("tokenExpired" to false).apply {
        seed.reports.forEach { (key, r) ->
            addProperty(key, r.caption); addProperty("${key}_Enabled", key in u.reports); addProperty("${key}_DownloadURL", r.url)
        }
    }
    fun syncJson(from: String, to: String, sync: String) = obj("tokenExpired" to false, "fromDate" to from, "toDate" to to, "lastSyncDate" to sync)
    fun noteJson(n: Note) = obj("tokenExpired" to false, "message" to n.message, "notificationCode" to n.code)
    fun routeJson(r: Opt) = obj("tokenExpired" to false, "routeId" to r.id, "routeName" to r.name)
    fun customerJson(c: Customer) = obj("tokenExpired" to false, "initialId" to c.initialId,
        "company" to (company(c.initialId)?.name ?: ""), "customerCode" to c.code, "customerName" to c.name, "email" to c.email,
        "phoneNo" to c.phoneNo, "address" to c.address, "amount" to money(due(c.initialId, c.code)))
    fun itemJson(p: Product): JsonObject {
        val s = stock(p)
        val color = when { s <= p.reorder -> "0"; s <= 3 * p.reorder -> "1"; s <= 6 * p.reorder -> "2"; else -> "3" }
        return obj("tokenExpired" to false, "initialId" to p.initialId, "itemCode" to p.code, "itemName" to p.name,
            "rateControl" to p.rateControl, "scheme" to p.scheme, "manfacturer" to p.manufacturer, "manfacturerName" to maker(p.manufacturer),
            "unit" to p.unit, "stock" to qty(s), "salesRate" to String.format(Locale.US, "%.2f", p.rate), "showStock" to "1",
            "stockColor" to color, "allowNegative" to p.allowNegative, "pack" to p.pack, "packageDetails" to p.packageDetails)
    }
    fun companyJson(c: Company, status: String) = obj("tokenExpired" to false,
        "registeredCount" to users.count { it.requests[c.initialId] == "1" }, "allowNegativeStock" to c.allowNegativeStock,
        "companyCode" to c.initialId, "companyName" to c.name, "companyEmail" to c.email, "contactPerson" to c.contactPerson,
        "contactPerson2" to c.contactPerson2, "phoneNo" to c.phoneNo, "phoneNo2" to c.phoneNo2, "requestStatus" to status)
    fun orderJson(o: Order) = obj("tokenExpired" to false, "orderNo" to o.no, "orderDate" to show(o.day), "partyName" to o.party,
        "itemCount" to "${o.lines.size}", "amount" to money(o.amount()), "status" to o.status, "user" to o.user,
        "details" to arr(o.lines.map { l ->
            val p = product(o.initialId, l.product)
            obj("amount" to money(l.amount()), "item" to (p?.name ?: l.product), "qty" to qty(l.qty), "rate" to money(l.rate),
                "status" to o.status, "unit" to (p?.unit ?: ""))
        }))

    /** What a call answers when its token is unknown: the same shape, every key present, tokenExpired true. */
    fun expired(shape: Shape): JsonElement {
        val blank = when (shape) {
            Shape.PLAIN -> return plain(true, "TOKEN EXPIRED")
            Shape.PROFILE -> profileJson(User())
            Shape.POLICY -> policyJson(User())
            Shape.SYNC -> syncJson("", "", "")
            Shape.OPTIONS -> option("", "")
            Shape.ROWS -> row(emptyList())
            Shape.NOTES -> noteJson(Note())
            Shape.ROUTES -> routeJson(Opt())
            Shape.CUSTOMERS -> customerJson(Customer())
            Shape.ITEMS -> itemJson(Product())
            Shape.COMPANIES -> companyJson(Company(), "")
            Shape.ORDERS -> orderJson(Order())
        }
        for (key in blank.keySet().toList()) {
            val v = blank[key] as? JsonPrimitive ?: continue
            blank.add(key, if (v.isBoolean) JsonPrimitive(false) else if (v.isNumber) JsonPrimitive(0) else JsonPrimitive(""))
        }
        blank.addProperty("tokenExpired", true)
        return if (shape == Shape.PROFILE || shape == Shape.POLICY || shape == Shape.SYNC) blank else arr(listOf(blank))
    }

    fun signed(v: Double, positive: String, negative: String) = money(abs(v)) + if (v >= 0) " $positive" else " $negative"
}
