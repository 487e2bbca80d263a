// Stand-in for the finpro portal server, written from the app's callers (not the real server):
// what each api/Mobile/<Name> call answers, computed from the seed and what the app sent before.
package portal

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID

class Endpoint(val shape: Shape, val open: Boolean, val run: (User?, JsonElement) -> JsonElement)

/** Reads a request field whatever the case of its key ("Address" or "address"); "" when absent. */
fun JsonObject.str(key: String): String {
    val v = entrySet().firstOrNull { it.key.equals(key, true) }?.value ?: return ""
    return if (v.isJsonPrimitive) v.asString else ""
}
fun JsonObject.num(key: String) = str(key).replace(",", "").toDoubleOrNull() ?: 0.0
fun Map<String, String>.v(key: String) = this[key] ?: ""

/** Report endpoint -> report policy key. */
val reportKeys = mapOf("ReportOutstanding" to "outStanding", "ReportOutstandingSupplier" to "outStandingSuppier",
    "ReportCustomerSummary" to "customerSummary", "ReportCustomerLedger" to "customerLedger", "ReportSupplierLedger" to "supplierLedger",
    "ReportProductInOut" to "productInOut", "ReportStockAdjustment" to "salesAndStockStatement",
    "ReportNetPositionOfFund" to "netpostionofFund", "ReportSalesAndCollectionSummary" to "salesAndCollectionSummary")

/** The filters a list or report call sends, by their names lower-cased (as the report code looks them up). */
fun params(b: JsonObject): Map<String, String> =
    b.entrySet().associate { (k, v) -> k.lowercase() to (if (v.isJsonPrimitive) v.asString else "") }

fun Portal.endpoints(): Map<String, Endpoint> {
    val map = HashMap<String, Endpoint>()
    fun open(name: String, run: (JsonObject) -> JsonElement) {
        map[name] = Endpoint(Shape.PLAIN, true) { _, b -> run(if (b.isJsonObject) b.asJsonObject else JsonObject()) }
    }
    fun on(name: String, shape: Shape, run: (User, JsonObject) -> JsonElement) {
        map[name] = Endpoint(shape, false) { u, b -> run(u!!, if (b.isJsonObject) b.asJsonObject else JsonObject()) }
    }
    fun options(name: String, all: (JsonObject) -> Boolean, list: (Company) -> List<JsonObject>) = on(name, Shape.OPTIONS) { u, b ->
        val c = company(b.str("requestId"))?.takeIf { canSee(u, it.initialId) } ?: return@on JsonArray()
        arr((if (all(b)) listOf(option("", "All")) else emptyList()) + list(c))
    }
    val always = { _: JsonObject -> true }
    val never = { _: JsonObject -> false }
    // ledgers and product in/out need one party or product; requestId2 carries the report the list is for
    val notForOne = { b: JsonObject -> b.str("requestId2").let { !it.contains("Ledger") && !it.contains("InOut") } }

    open("LogIn") { b -> logIn(b) }
    open("RegisterEndUser") { b -> register(b) }
    open("ForgetPassword") { b ->
        val u = users.find { it.userName.equals(b.str("username").trim(), true) }
        if (u != null && u.email.equals(b.str("password").trim(), true)) plain(false, "A password reset link has been sent to ${u.email}.")
        else plain(true, "User name and e-mail do not match!")
    }
    on("UpdatePassword", Shape.PLAIN) { u, b ->
        val new = b.str("newPassword")
        when {
            b.str("password") != u.password -> plain(true, "Invalid old password!")
            new.isBlank() || new.contains(" ") -> plain(true, "New password must not be empty or contain spaces!")
            else -> { u.password = new; plain(false, "Password changed successfully.") }
        }
    }
    on("GetUserProfile", Shape.PROFILE) { u, _ -> profileJson(u) }
    on("UpdateUserProfile", Shape.PLAIN) { u, b ->
        if (b.str("Email").isBlank()) return@on plain(true, "Email is mandatory!")
        if (b.str("UserName").isNotBlank()) u.fullName = b.str("UserName").trim()
        u.address = b.str("Address").trim(); u.email = b.str("Email").trim(); u.phoneNo = b.str("PhoneNo").trim()
        plain(false, "Profile updated successfully.")
    }
    on("GetCompanyLogo", Shape.PLAIN) { u, _ ->
        plain(false, company(u.company)?.logo?.takeIf { u.category == "CU" && it != "" }?.let { "data:image/png;base64,$it" } ?: "")
    }
    on("GetReportPolicy", Shape.POLICY) { u, _ -> policyJson(u) }
    on("GetTopParty", Shape.ROWS) { u, _ -> top(u, false) }
    on("GetTopProduct", Shape.ROWS) { u, _ -> top(u, true) }
    on("GetSummary", Shape.ROWS) { u, _ -> summary(u) }
    on("GetNotification", Shape.NOTES) { u, _ -> arr(u.notifications.map { noteJson(it) }) }
    on("ClearNotification", Shape.NOTES) { u, _ -> u.notifications.clear(); JsonArray() }
    on("GetRoutes", Shape.ROUTES) { u, _ -> arr(companiesOf(u).flatMap { it.routes }.map { routeJson(it) }) }
    on("GetRouteCustomers", Shape.CUSTOMERS) { u, b ->
        arr(seed.customers.filter { it.route == b.str("requestId") && canSee(u, it.initialId) }.map { customerJson(it) })
    }
    on("ReportAgeing", Shape.ROWS) { u, b -> ageing(u, b.str("initial"), b.str("party")) }
    on("GetInitialsForCustomer", Shape.OPTIONS) { u, b ->
        arr(seed.customers.filter { it.name == b.str("requestId") && canSee(u, it.initialId) }
            .map { option(it.initialId, company(it.initialId)!!.name) })
    }
    on("SavePayment", Shape.PLAIN) { u, b -> savePayment(u, b) }
    val makers = { u: User, b: JsonObject ->
        arr(orderInitials(u, b.str("requestId")).flatMap { products(it) }.distinctBy { it.manufacturer + "|" + it.initialId }
            .map { option(it.manufacturer, maker(it.manufacturer), it.initialId) })
    }
    on("GetProductCompanyForAgentOrder", Shape.OPTIONS, makers)
    on("GetProductCompanyForEUOrder", Shape.OPTIONS, makers)
    on("GetItemListForOrder", Shape.ITEMS) { u, b ->
        arr(orderInitials(u, b.str("requestId")).flatMap { products(it) }
            .filter { b.str("requestId2") == "" || it.manufacturer == b.str("requestId2") }
            .filter { b.str("requestId3") == "" || it.initialId == b.str("requestId3") }
            .map { itemJson(it) })
    }
    map["PlaceOrder"] = Endpoint(Shape.PLAIN, false) { u, b -> placeOrder(u!!, b as? JsonArray ?: JsonArray()) }
    val initials = { u: User, _: JsonObject -> arr(companiesOf(u).map { option(it.initialId, it.name) }) }
    on("GetAllCompanyForProductCatalog", Shape.OPTIONS, initials)
    on("GetAllInitial", Shape.OPTIONS, initials)
    val companyCustomers = { u: User, b: JsonObject ->
        arr(if (canSee(u, b.str("requestId"))) customers(b.str("requestId")).map { customerJson(it) } else emptyList())
    }
    on("GetAllCustomers", Shape.CUSTOMERS, companyCustomers)
    on("GetRegisteredCustomers", Shape.CUSTOMERS, companyCustomers)
    val categories = { _: User, _: JsonObject -> arr(listOf(option("", "All")) + seed.categories.map { option(it.id, it.name) }) }
    on("GetAllCategories", Shape.OPTIONS, categories)
    on("GetCategoriesForOrder", Shape.OPTIONS, categories)
    on("GetCompanyList", Shape.COMPANIES) { u, b ->
        arr(seed.companies.filter { b.str("requestId") == "" || it.category == b.str("requestId") }
            .map { companyJson(it, u.requests[it.initialId] ?: "") })
    }
    on("GetCompanyListForOrder", Shape.COMPANIES) { u, _ ->
        arr(seed.companies.filter { u.requests[it.initialId] == "1" }.map { companyJson(it, "1") })
    }
    on("CompanySendRequest", Shape.PLAIN) { u, b -> sendRequest(u, b.str("companyCode")) }
    on("GetAllProducts", Shape.ITEMS) { u, b ->
        arr(if (canSee(u, b.str("requestId"))) products(b.str("requestId")).map { itemJson(it) } else emptyList())
    }
    on("GetInitialInformation", Shape.SYNC) { _, b ->
        val c = company(b.str("requestId")) ?: Company()
        syncJson(iso(today() - c.periodDays), iso(today()), iso(today() + c.syncDay))
    }
    on("GetStatus", Shape.OPTIONS) { _, _ -> arr(listOf(option("", "All")) + seed.statuses.map { option(it, it) }) }
    options("GetOrderUserList", always) { c ->
        users.filter { (it.category == "CU" && it.company == c.initialId) || it.requests[c.initialId] == "1" }
            .map { option(it.userName, it.fullName) }
    }
    on("GetOrderList", Shape.ORDERS) { u, b -> arr(orderList(u, params(b)).map { orderJson(it) }) }
    on("GetPaymentList", Shape.ROWS) { u, b -> paymentList(u, params(b)) }
    options("GetBranch", always) { c -> c.branches.map { option(it.id, it.name) } }
    options("GetCustomer", notForOne) { c -> customers(c.initialId).map { option(it.code, it.name) } }
    options("GetSupplier", notForOne) { c -> suppliers(c.initialId).map { option(it, maker(it)) } }
    options("GetAgent", always) { c -> c.agents.map { option(it.id, it.name) } }
    options("GetProduct", notForOne) { c -> products(c.initialId).map { option(it.code, it.name) } }
    options("GetProductCompany", always) { c -> suppliers(c.initialId).map { option(it, maker(it)) } }
    options("GetStockRateType", never) { _ -> seed.stockRateTypes.map { option(it.id, it.name) } }
    options("GetCurrency", never) { _ -> seed.currencies.map { option(it.id, it.name) } }
    options("GetSellRateType", never) { _ -> seed.sellRateTypes.map { option(it.id, it.name) } }
    reportKeys.keys.forEach { name -> on(name, Shape.ROWS) { u, b -> runReport(u, name, params(b)) } }
    return map
}

private fun Portal.logIn(b: JsonObject): JsonElement {
    val u = users.find { it.userName.equals(b.str("username").trim(), true) && it.password == b.str("password") }
        ?: return plain(true, "Invalid username or password!")
    val token = UUID.randomUUID().toString().replace("-", "")
    tokens[token] = u.userName
    return plain(false, token, u)
}

private fun Portal.register(b: JsonObject): JsonElement {
    val name = b.str("userName").trim()
    val type = when (b.str("userType")) {
        "4" -> "END USER"
        "3" -> "AGENT (REPORTING ONLY)"
        else -> return plain(true, "Invalid user type!")
    }
    val missing = listOf("fullName" to "Full name", "userName" to "Username", "email" to "Email", "password" to "Password")
        .firstOrNull { b.str(it.first).isBlank() }
    return when {
        missing != null -> plain(true, "${missing.second} is mandatory!")
        b.str("password") != b.str("confirmPassword") -> plain(true, "Password mismatched!")
        users.any { it.userName.equals(name, true) } -> plain(true, "User name '$name' is already taken!")
        else -> {
            val u = User().apply {
                userName = name; password = b.str("password"); fullName = b.str("fullName").trim(); address = b.str("address").trim()
                email = b.str("email").trim(); phoneNo = b.str("phoneNo").trim(); category = "EU"; userType = type
                reports = seed.newUserReports
            }
            users += u
            plain(false, "Registration successful: you can log in as $name now.", u)
        }
    }
}

private fun Portal.sendRequest(u: User, code: String): JsonElement {
    val c = company(code) ?: return plain(true, "Unknown company '$code'!")
    return when {
        u.category != "EU" -> plain(true, "Only end users send registration requests!")
        u.requests[code] == "1" -> plain(true, "You are already registered with ${c.name}.")
        u.requests[code] == "P" -> plain(true, "Your request to ${c.name} is already pending.")
        else -> {
            u.requests[code] = "P"
            notifyAdmins(code, "${u.fullName} (${u.userName}) asked to register with ${c.name}.")
            plain(false, "Request sent to ${c.name}.")
        }
    }
}

/** Companies an order screen may use: the end user's chosen company, or those the agent's customer (by name) belongs to. */
private fun Portal.orderInitials(u: User, key: String) =
    (if (u.category == "EU") listOf(key) else seed.customers.filter { it.name == key }.map { it.initialId }).filter { canSee(u, it) }

private fun Portal.placeOrder(u: User, body: JsonArray): JsonElement {
    val lines = body.filter { it.isJsonObject }.map { it.asJsonObject }
    if (lines.isEmpty()) return plain(true, "Atleast one item is mandatory!")
    if (u.userTask == "P" || u.category == "AU" || u.userType == "AGENT (REPORTING ONLY)") return plain(true, "You may not place orders!")
    val built = lines.groupBy { it.str("initialId") }.map { (initial, group) ->
        if (!canSee(u, initial)) return plain(true, "You are not registered with '$initial'!")
        val customer = customers(initial).find { it.name == group[0].str("glCode") }
        if (u.category != "EU" && customer == null) return plain(true, "Unknown customer '${group[0].str("glCode")}'!")
        Order().apply {
            initialId = initial; day = today(); user = u.userName; remarks = group[0].str("remarks")
            party = customer?.name ?: u.fullName
            partyCode = customer?.code ?: u.parties[initial] ?: ""
            this.lines = group.map { l ->
                val p = product(initial, l.str("itemCode")) ?: return plain(true, "Unknown item '${l.str("itemCode")}'!")
                val q = l.num("qty")
                if (q <= 0) return plain(true, "Quantity is mandatory for ${p.name}!")
                if (!p.allowNegative && q > stock(p)) return plain(true, "No stock available for ${p.name}!")
                Line().apply {
                    product = p.code; qty = q; discount = l.num("discount")
                    rate = if (p.rateControl == "ED" && l.num("rate") > 0) l.num("rate") else p.rate
                }
            }
        }
    }
    built.forEach { o ->
        o.no = "SO-" + ((orders.mapNotNull { it.no.substringAfter('-').toIntOrNull() }.maxOrNull() ?: 1000) + 1)
        orders += o
        notifyAdmins(o.initialId, "New order ${o.no} from ${o.party} for ${money(o.amount())} by ${u.fullName}.")
    }
    return plain(false, "Order ${built.joinToString { it.no }} placed for ${built[0].party}: ${money(built.sumOf { it.amount() })}.")
}

private fun Portal.savePayment(u: User, b: JsonObject): JsonElement {
    val initial = b.str("initialId")
    val c = customers(initial).find { it.name == b.str("glCode") } ?: return plain(true, "Unknown customer '${b.str("glCode")}'!")
    val chequeNo = b.str("chequeNo").trim()
    val chequeDay = parseDay(b.str("chequeDate"))
    return when {
        u.category != "CU" || u.userTask == "O" || !canSee(u, initial) -> plain(true, "You may not collect payments here!")
        b.num("amount") <= 0 -> plain(true, "Amount is mandatory!")
        b.str("PDC") == "1" && chequeNo == "" -> plain(true, "Must have cheque no. for PDC!")
        chequeNo != "" && chequeDay == null -> plain(true, "Cheque date must be given as yyyy/MM/dd!")
        else -> {
            val p = Payment().apply {
                no = "RCV-" + ((payments.mapNotNull { it.no.substringAfter('-').toIntOrNull() }.maxOrNull() ?: 5000) + 1)
                initialId = initial; day = today(); party = c.code; user = u.userName; amount = b.num("amount")
                this.chequeNo = chequeNo; this.chequeDay = chequeDay; bankName = b.str("bankName").trim()
                receiptNo = b.str("receiptNo").trim(); remarks = b.str("remarks").trim(); pdc = b.str("PDC") == "1"
            }
            payments += p
            notifyAdmins(initial, "Collection ${p.no} of ${money(p.amount)} from ${c.name} by ${u.fullName}.")
            plain(false, "Payment of ${money(p.amount)} from ${c.name} saved as ${p.no}.")
        }
    }
}

/** Seen by the caller: company admins all of their company, agents and end users their own, a customer's end user its account. */
private fun Portal.visible(u: User, initial: String, byUser: String, party: String) = when {
    u.category == "AU" -> true
    u.category == "CU" && u.userType == "ADMIN" -> initial == u.company
    u.category == "EU" && byUser != u.userName -> party != "" && u.parties[initial] == party && canSee(u, initial)
    else -> byUser == u.userName
}

private fun inRange(p: Map<String, String>, day: Long) =
    day >= (parseDay(p["from"]) ?: Long.MIN_VALUE) && day <= (parseDay(p["to"]) ?: Long.MAX_VALUE)

fun Portal.orderList(u: User, p: Map<String, String>) = orders.filter {
    (p.v("initial") == "" || it.initialId == p.v("initial")) && visible(u, it.initialId, it.user, "") &&
        inRange(p, it.day) && (p.v("status") == "" || it.status == p.v("status")) && (p.v("user") == "" || it.user == p.v("user"))
}.sortedByDescending { it.day }

fun Portal.paymentList(u: User, p: Map<String, String>): JsonArray {
    val list = payments.filter {
        (p.v("initial") == "" || it.initialId == p.v("initial")) && visible(u, it.initialId, it.user, it.party) &&
            inRange(p, it.day) && (p.v("status") == "" || it.status == p.v("status"))
    }.sortedBy { it.day }
    return table(listOf("L|Date", "L|Customer", "R|Amount", "L|Voucher", "L|Receipt No", "L|Cheque No", "L|Cheque Date",
        "L|Bank", "L|PDC", "L|Status", "L|Collected By", "L|Remarks"),
        list.map {
            listOf(show(it.day), partyName(it.party), money(it.amount), it.no, it.receiptNo, it.chequeNo, it.chequeDay?.let(::show) ?: "",
                it.bankName, if (it.pdc) "Yes" else "No", it.status, users.find { x -> x.userName == it.user }?.fullName ?: it.user, it.remarks)
        }, listOf("", "Total", money(list.sumOf { it.amount })))
}

/** Per company the caller sees: its own account for end users (null party = the whole company). */
private fun Portal.scope(u: User) = companiesOf(u).map { it to ownParty(u, it.initialId) }

private fun Portal.top(u: User, byProduct: Boolean): JsonArray {
    val eu = u.category == "EU"
    val sums = LinkedHashMap<String, Double>()
    val units = HashMap<String, String>()
    fun add(key: String, value: Double, unit: String = "") {
        units[key] = unit
        sums[key] = (sums[key] ?: 0.0) + value
    }
    fun addLines(c: Company, lines: List<Line>) = lines.forEach { l -> product(c.initialId, l.product)?.let { add(it.name, l.qty, it.unit) } }
    for ((c, own) in scope(u)) {
        seed.ledger.filter { it.initialId == c.initialId && it.type == "SALE" && (own == null || it.party == own) }
            .forEach { t -> if (byProduct) addLines(c, t.items) else add(if (eu) c.name else partyName(t.party), t.total()) }
        orders.filter { it.initialId == c.initialId && (!eu || it.user == u.userName) }
            .forEach { o -> if (byProduct) addLines(c, o.lines) else add(if (eu) c.name else o.party, o.amount()) }
    }
    return arr(sums.entries.sortedByDescending { it.value }.take(5)
        .map { row(listOf(it.key, if (byProduct) "${qty(it.value)} ${units[it.key]}" else money(it.value))) })
}

private fun Portal.summary(u: User): JsonArray {
    val eu = u.category == "EU"
    val sc = scope(u)
    val es = sc.flatMap { (c, own) -> entries(c.initialId, false).filter { !it.pdc && it.day <= today() && (own == null || it.party == own) } }
    val pending = orders.filter { o -> sc.any { it.first.initialId == o.initialId } && (!eu || o.user == u.userName) && o.status == "Pending" }
    val last = if (eu) listOf("Suppliers", "${sc.size}")
    else listOf("Stock Value", money(sc.flatMap { products(it.first.initialId) }.sumOf { stock(it) * it.purchaseRate }))
    return arr(listOf(
        listOf(if (eu) "Purchases" else "Sales", money(es.sumOf { it.bill })),
        listOf(if (eu) "Payments" else "Collection", money(es.sumOf { it.settle })),
        listOf(if (eu) "Payable" else "Receivable", money(es.sumOf { it.bill - it.settle })),
        listOf("Pending Orders", "${pending.size} (${money(pending.sumOf { it.amount() })})"),
        last).map { row(it) })
}

private fun Portal.ageing(u: User, initial: String, party: String): JsonArray {
    if (!canSee(u, initial)) return JsonArray()
    val (bills, _) = openBills(initial, party, false, today())
    if (bills.isEmpty()) return JsonArray()
    val slabs = seed.ageingSlabs
    fun bucket(days: Long) = slabs.indexOfFirst { days <= it }.let { if (it < 0) slabs.size + 1 else it + 1 }
    val byBill = DoubleArray(slabs.size + 2)
    val byDue = DoubleArray(slabs.size + 2)
    bills.forEach { (e, open) -> byBill[bucket(today() - e.day)] += open; byDue[bucket(today() - e.due)] += open }
    val header = listOf("L|Bill Wise", "L|Due Wise", "R|Slab 1", "R|Slab 2", "R|Slab 3", "R|Bill Wise Amount", "R|Due Wise Amount")
    val rows = listOf(listOf("Slabs", "Days") + slabs.map { "$it" }) +
        (1..slabs.size + 1).map { listOf("$it", "$it", "", "", "", money(byBill[it]), money(byDue[it])) }
    return table(header, rows, listOf("Total", "Total", "", "", "", money(byBill.sum()), money(byDue.sum())))
}

fun Portal.runReport(u: User, name: String, p: Map<String, String>): JsonArray {
    val c = company(p.v("initial"))
    if (c == null || !canSee(u, c.initialId) || u.reports.none { it == reportKeys[name] }) return JsonArray()
    return when (name) {
        "ReportOutstanding" -> outstanding(u, c, p, false)
        "ReportOutstandingSupplier" -> outstanding(u, c, p, true)
        "ReportCustomerSummary" -> partySummary(u, c, p)
        "ReportCustomerLedger" -> ledger(u, c, p, false)
        "ReportSupplierLedger" -> ledger(u, c, p, true)
        "ReportProductInOut" -> productInOut(u, c, p)
        "ReportStockAdjustment" -> salesAndStock(c, p)
        "ReportNetPositionOfFund" -> netPosition(c, p)
        else -> salesAndCollection(u, c, p)
    }
}

private fun Portal.fromDay(c: Company, p: Map<String, String>) = parseDay(p["from"]) ?: (today() - c.periodDays)
private fun toDay(p: Map<String, String>) = parseDay(p["to"]) ?: today()

/** (code, shown name) of the parties a report covers: an end user's own account (shown as the company), else the company's. */
private fun Portal.parties(u: User, c: Company, supplier: Boolean, p: Map<String, String>): List<Pair<String, String>> {
    ownParty(u, c.initialId)?.let { return listOf(it to c.name) }
    if (supplier) return suppliers(c.initialId).filter { p.v("party") == "" || it == p.v("party") }.map { it to maker(it) }
    return customers(c.initialId).filter {
        (p.v("party") == "" || it.code == p.v("party")) && (p.v("branch") == "" || it.branch == p.v("branch")) &&
            (p.v("agent") == "" || it.agent == p.v("agent"))
    }.map { it.code to it.name }
}

private fun Portal.outstanding(u: User, c: Company, p: Map<String, String>, supplier: Boolean): JsonArray {
    val eu = ownParty(u, c.initialId) != null
    val side = supplier && !eu
    val asOn = parseDay(p["ason"]) ?: today()
    val rows = mutableListOf<List<String>>()
    var sum = 0.0
    for ((code, name) in parties(u, c, side, p)) {
        val (bills, credit) = openBills(c.initialId, code, side, asOn)
        bills.forEach { (e, open) ->
            sum += open
            val days = asOn - if (p.v("reporton").startsWith("Due")) e.due else e.day
            rows += listOf(e.no, name, money(open), show(e.day), show(e.due), "$days", money(e.bill))
        }
        if (p.v("unadjustedcredit") == "Yes" && credit > 0.005) {
            sum -= credit
            rows += listOf("On account", name, money(-credit), "", "", "", "")
        }
    }
    return table(listOf("L|Bill No", if (side || eu) "L|Supplier" else "L|Customer", "R|Balance", "L|Bill Date", "L|Due Date",
        "R|Days", "R|Bill Amount"), rows, listOf("", "Total", money(sum)))
}

private fun Portal.partySummary(u: User, c: Company, p: Map<String, String>): JsonArray {
    val from = fromDay(c, p)
    val es = entries(c.initialId, false).filter { !it.pdc && it.day <= toDay(p) && (p.v("branch") == "" || it.branch == p.v("branch")) }
    val sums = DoubleArray(4)
    val rows = parties(u, c, false, p).mapNotNull { (code, name) ->
        val mine = es.filter { it.party == code }
        val figures = doubleArrayOf(mine.filter { it.day < from }.sumOf { it.bill - it.settle },
            mine.filter { it.day >= from }.sumOf { it.bill }, mine.filter { it.day >= from }.sumOf { it.settle }, 0.0)
        figures[3] = figures[0] + figures[1] - figures[2]
        if (p.v("showzerobalance") != "1" && figures.all { it == 0.0 }) return@mapNotNull null
        for (i in 0..3) sums[i] += figures[i]
        listOf(name, signed(figures[0], "Dr", "Cr"), signed(figures[3], "Dr", "Cr"), money(figures[1]), money(figures[2]))
    }
    return table(listOf(if (ownParty(u, c.initialId) != null) "L|Supplier" else "L|Customer", "R|Opening", "R|Closing", "R|Debit", "R|Credit"),
        rows, listOf("Total", signed(sums[0], "Dr", "Cr"), signed(sums[3], "Dr", "Cr"), money(sums[1]), money(sums[2])))
}

/** In/out rows: data1 date, data2 particulars, data3 out (debit), data4 in (credit), data5 running balance, data6 remarks. */
private fun Portal.ledger(u: User, c: Company, p: Map<String, String>, supplier: Boolean): JsonArray {
    val side = supplier && ownParty(u, c.initialId) == null
    val from = fromDay(c, p)
    val names = parties(u, c, side, p).toMap()
    val es = entries(c.initialId, side).filter {
        it.party in names && it.day <= toDay(p) && (p.v("branch") == "" || it.branch == p.v("branch")) && (!it.pdc || p.v("includepdc") == "1")
    }
    fun balance(v: Double) = if (side) signed(v, "Cr", "Dr") else signed(v, "Dr", "Cr")
    fun amount(v: Double) = if (v > 0) money(v) else ""
    var bal = es.filter { it.day < from }.sumOf { it.bill - it.settle }
    val rows = mutableListOf(listOf(show(from), "Opening Balance", "", "", balance(bal), ""))
    es.filter { it.day >= from }.forEach { e ->
        bal += e.bill - e.settle
        var text = "${e.kind} ${e.no}" + if (names.size > 1) " - ${names[e.party]}" else ""
        if (p.v("includeitemdetails") == "1" && e.items.isNotEmpty())
            text += ": " + e.items.joinToString { "${product(c.initialId, it.product)?.name} ${qty(it.qty)} x ${money(it.rate)}" }
        rows += listOf(show(e.day), text, amount(if (side) e.settle else e.bill), amount(if (side) e.bill else e.settle),
            balance(bal), if (p.v("showremarks") == "1") e.remarks else "")
    }
    return table(listOf("L|Date", "L|Particulars", "R|Debit", "R|Credit", "R|Balance", "L|Remarks"), rows,
        listOf("", "Closing Balance", balance(bal)))
}

/** Stock movements of a product (or all); end users see what they received from the company on their own account. */
private fun Portal.productInOut(u: User, c: Company, p: Map<String, String>): JsonArray {
    val own = ownParty(u, c.initialId)
    val sign = if (own == null) 1.0 else -1.0
    val pick = p.v("product")
    val branch = p.v("branch")
    val ms = moves(c.initialId).filter {
        (pick == "" || it.product.code == pick) && (branch == "" || it.branch == branch) && it.day <= toDay(p) &&
            (own == null || it.party == own && it.type == "SALE")
    }
    val from = fromDay(c, p)
    // opening stock is kept at the company's first branch
    val opening = if (own == null && (branch == "" || branch == c.branches.firstOrNull()?.id))
        products(c.initialId).filter { pick == "" || it.code == pick }.sumOf { it.opening } else 0.0
    var bal = opening + ms.filter { it.day < from }.sumOf { sign * it.qty }
    val rows = mutableListOf(listOf(show(from), "Opening Stock", "", "", qty(bal), ""))
    ms.filter { it.day >= from }.forEach { m ->
        val q = sign * m.qty
        bal += q
        val text = (if (pick == "") "${m.product.name}: " else "") +
            if (own == null) m.particulars else "Received on ${m.particulars.substringBefore(" - ")}"
        rows += listOf(show(m.day), text, if (q < 0) qty(-q) else "", if (q > 0) qty(q) else "", qty(bal), m.remarks)
    }
    return table(listOf("L|Date", "L|Particulars", "R|Out", "R|In", "R|Balance", "L|Remarks"), rows, listOf("", "Closing Stock", qty(bal)))
}

private fun Portal.salesAndStock(c: Company, p: Map<String, String>): JsonArray {
    val from = fromDay(c, p)
    val rate = seed.currencies.find { it.id == p.v("currency") }?.rate ?: 1.0
    val ms = moves(c.initialId).filter { it.day <= toDay(p) }
    val sums = DoubleArray(7)
    val rows = products(c.initialId).filter { p.v("productcompany") == "" || it.manufacturer == p.v("productcompany") }.map { pr ->
        val mine = ms.filter { it.product === pr }
        val period = mine.filter { it.day >= from }
        val sales = period.filter { it.type == "SALE" }
        val opening = pr.opening + mine.filter { it.day < from }.sumOf { it.qty }
        val figures = doubleArrayOf(-sales.sumOf { it.qty }, opening + period.sumOf { it.qty }, opening,
            period.filter { it.type == "PURCHASE" }.sumOf { it.qty }, period.filter { it.type == "ADJUSTMENT" }.sumOf { it.qty },
            sales.sumOf { -it.qty * if (p.v("salesvalue") == "L") pr.rate else it.rate } / rate, 0.0)
        figures[6] = figures[1] * (if (p.v("stockvalue") == "S") pr.rate else pr.purchaseRate) / rate
        for (i in 0..6) sums[i] += figures[i]
        listOf(pr.name) + figures.take(5).map { qty(it) } + listOf(money(figures[5]), money(figures[6]), pr.unit, maker(pr.manufacturer))
    }
    return table(listOf("L|Product", "R|Sold Qty", "R|Closing Qty", "R|Opening Qty", "R|Received Qty", "R|Adjusted Qty",
        "R|Sales Value", "R|Stock Value", "L|Unit", "L|Manufacturer"), rows,
        listOf("Total") + sums.take(5).map { qty(it) } + listOf(money(sums[5]), money(sums[6])))
}

private fun Portal.netPosition(c: Company, p: Map<String, String>): JsonArray {
    val asOn = parseDay(p["ason"]) ?: today()
    val heads = c.fund.map { Triple(it.head, it.group, it.amount) } + listOf(
        Triple("Sundry Debtors", "Receivables", entries(c.initialId, false).filter { !it.pdc && it.day <= asOn }.sumOf { it.bill - it.settle }),
        Triple("Sundry Creditors", "Payables", -entries(c.initialId, true).filter { it.day <= asOn }.sumOf { it.bill - it.settle }),
        Triple("Closing Stock", "Stock", products(c.initialId).sumOf { stock(it, asOn) * it.purchaseRate }))
    return table(listOf("L|Particulars", "L|Group", "R|Amount"), heads.map { listOf(it.first, it.second, money(it.third)) },
        listOf("", "Net Position", money(heads.sumOf { it.third })))
}

private fun Portal.salesAndCollection(u: User, c: Company, p: Map<String, String>): JsonArray {
    val own = ownParty(u, c.initialId)
    val from = fromDay(c, p)
    val es = entries(c.initialId, false).filter { (own == null || it.party == own) && !it.pdc && it.day >= from && it.day <= toDay(p) }
    val rows = es.groupBy { it.day }.toSortedMap().map { (day, list) ->
        listOf(show(day), money(list.sumOf { it.bill }), money(list.sumOf { it.settle }),
            "${list.count { it.bill > 0 }}", "${list.count { it.settle > 0 }}")
    }
    return table(listOf("L|Date", "R|Sales", "R|Collection", "R|Bills", "R|Receipts"), rows,
        listOf("Total", money(es.sumOf { it.bill }), money(es.sumOf { it.settle }),
            "${es.count { it.bill > 0 }}", "${es.count { it.settle > 0 }}"))
}
